/*
 * Checks UsersSettingActivity in two ways. First, each menu_users item must start the screen it
 * leads to. Second, saving must write the search filter into APP_PREFERENCES, open UsersActivity,
 * and show the stored filter again when the screen is reopened. These are the same keys
 * UsersActivityTest writes by hand to filter the list.
 */
package velrelin.ru.mydating_c53;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The search filter screen and the menu_users items it shares with the other screens. */
public class UsersSettingActivityTest extends AppTestBase {

    @Test
    public void eachMenuItemStartsTheScreenItNames() {
        UsersSettingActivity screen = Robolectric.buildActivity(UsersSettingActivity.class).setup().get();
        // items and screens are parallel arrays; the lenta, getup and vip items all lead to
        // VipActivity.
        int[] items = {R.id.action_users, R.id.action_lenta, R.id.action_getup, R.id.action_filter, R.id.action_notice,
                R.id.action_settings, R.id.action_vip, R.id.action_support, R.id.action_menusettings};
        Class<?>[] screens = {UsersActivity.class, VipActivity.class, VipActivity.class, UsersSettingActivity.class,
                NoticesActivity.class, ProfileActivity.class, VipActivity.class, SupportActivity.class, MenuSettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Each click is checked against the next started activity right away, so started
            // intents are taken one at a time in step with the clicks.
            shadowOf(screen).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void saveStoresTheFilterAndOpensTheList() {
        Activity screen = Robolectric.buildActivity(UsersSettingActivity.class).setup().get();
        ((RadioButton) screen.findViewById(R.id.radioButton2)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.checkBox_filter_photo)).setChecked(true);
        type(screen, R.id.editText_user_setting_age1, "25");
        // An empty upper age is stored as 0, and on reopening it shows as an empty field, not as
        // 0.
        type(screen, R.id.editText_user_setting_age2, "");
        press(screen, R.string.Save);

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        assertEquals(2, prefs.getInt("search_sex_id", -1));
        // The checked photo box is stored as 1.
        assertEquals(1, prefs.getInt("search_photo", -1));
        assertEquals(25, prefs.getInt("search_age1", -1));
        assertEquals(0, prefs.getInt("search_age2", -1));
        assertEquals(UsersActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // the screen shows the stored filter when it opens again
        Activity again = Robolectric.buildActivity(UsersSettingActivity.class).setup().get();
        assertEquals(true, ((RadioButton) again.findViewById(R.id.radioButton2)).isChecked());
        assertEquals("25", text(again, R.id.editText_user_setting_age1));
        assertEquals("", text(again, R.id.editText_user_setting_age2));
    }
}
