/*
 * Robolectric tests of the settings menu and the support screen: menu entries open their screens,
 * Exit clears the session, a support message is stored once the site stops failing, and deleting
 * the account removes the user and returns to MainActivity with mainpage=1.
 */
package velrelin.ru.mydating_c53;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The settings menu, support messages and deleting the account. */
public class MenuSettingsActivityTest extends AppTestBase {

    @Test
    public void eachEntryOpensItsScreenAndExitClearsTheSession() {
        useSession("s1");
        MenuSettingsActivity menu = Robolectric.buildActivity(MenuSettingsActivity.class).setup().get();
        // entries and screens are parallel arrays: the label at index i must open the screen at
        // the same index.
        int[] entries = {R.string.Account, R.string.Anket, R.string.Photos};
        Class<?>[] screens = {ProfileActivity.class, InfoaddActivity.class, PhotoseditActivity.class};
        for (int i = 0; i < entries.length; i++) {
            press(menu, entries[i]);
            // Each entry starts its screen at once without a network call, so the next started
            // activity is read directly without waiting.
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
        press(menu, R.string.Exit);
        // Exit passes mainpage=1 so that MainActivity stays on the login page instead of moving
        // on.
        assertEquals(1, started(MainActivity.class).getIntExtra("mainpage", 0));
        assertEquals("", prefs("session"));
    }

    @Test
    public void supportMessageIsStoredAndDeletingTheAccountReturnsToMainActivity() {
        useSession(signUp("Я", "me@mail.example", 2, "1.1.1992"));
        int me = user("me@mail.example").id;
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        type(support, R.id.editText_support_msg, "Не грузятся фото");
        site.failing.add("/api/support/send");
        press(support, R.string.Send);
        // The error toast joins the app's error label with the HTTP reason and code the failing
        // site returns.
        waitForToast(support.getString(R.string.error) + ": Internal Server Error . Error Code : 500");
        site.failing.clear();
        press(support, R.string.Send);
        waitForToast(support.getString(R.string.Your_message_send));
        synchronized (site) {
            // The site keeps a support message as user id, 0 and the text, joined by double bars.
            assertEquals(me + "||0||Не грузятся фото", site.support.get(0));
        }
        assertTrue(allOverTls());

        MenuSettingsActivity menu = Robolectric.buildActivity(MenuSettingsActivity.class).setup().get();
        press(menu, R.string.Delete_account);
        Intent delete = started(SupportActivity.class);
        SupportActivity bye = Robolectric.buildActivity(SupportActivity.class, delete).setup().get();
        // Opened from Delete account, the support screen shows the deletion question in place of
        // its usual text.
        assertEquals(bye.getString(R.string.Delete_account_vopros), text(bye, R.id.textView_support));
        type(bye, R.id.editText_support_msg, "Нашла пару");
        press(bye, R.string.Send);
        assertEquals(1, started(MainActivity.class).getIntExtra("mainpage", 0));
        // Sending the reason deletes the user, and with it every session on the site.
        assertNull(user("me@mail.example"));
        assertTrue(site.sessions.isEmpty());
    }
}
