/*
 * Loads the user-search filter (sex choice, photo-only flag, minimum and maximum age) from the
 * private "APP_PREFERENCES" preferences into the form, and save writes the edited values back
 * under the same keys before opening UsersActivity. The menu handler opens other screens by item
 * id.
 */
package velrelin.ru.mydating_c53;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

public class UsersSettingActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and reused by save, so save depends on onCreate having run first.
     */
    private SharedPreferences mSettings;
    Intent intent_site;
    Resources res;

    EditText user_setting_age1, user_setting_age2;
    RadioButton radioButton0, radioButton1, radioButton2;
    CheckBox checkBox_filter_photo;
    /**
     * Working copies of the four stored filter values; the default of 0 selects the first radio
     * button, leaves the photo box unchecked and leaves the age fields blank.
     */
    int sex_id, photo, age1, age2;

    @Override  protected void onCreate(Bundle savedInstanceState) {super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_setting);
        setTitle(R.string.app_name);

        res = getResources();

        // The analytics tracker is used only when this integer resource equals 1; any other value
        // skips analytics.
        if(res.getInteger(R.integer.google_analytics_flag) == 1){
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }

        radioButton0 = (RadioButton) findViewById(R.id.radioButton0);
        radioButton1 = (RadioButton) findViewById(R.id.radioButton1);
        radioButton2 = (RadioButton) findViewById(R.id.radioButton2);
        checkBox_filter_photo = (CheckBox) findViewById(R.id.checkBox_filter_photo);

        user_setting_age1 = (EditText) findViewById(R.id.editText_user_setting_age1);
        user_setting_age2 = (EditText) findViewById(R.id.editText_user_setting_age2);

        mSettings = getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE);
        sex_id = mSettings.getInt("search_sex_id", 0);
        photo = mSettings.getInt("search_photo", 0);
        age1 = mSettings.getInt("search_age1", 0);
        age2 = mSettings.getInt("search_age2", 0);

        // All three buttons are cleared first; a stored sex_id outside 0–2 leaves none of them
        // checked.
        radioButton0.setChecked(false);
        radioButton1.setChecked(false);
        radioButton2.setChecked(false);

        if(sex_id == 0){ radioButton0.setChecked(true); }
        else if(sex_id == 1){ radioButton1.setChecked(true); }
        else if(sex_id == 2){ radioButton2.setChecked(true); }

        if(photo == 1){ checkBox_filter_photo.setChecked(true); }

        // A stored age of 0 leaves the field empty, and save turns an empty field back into 0, so
        // "no limit" survives a round trip; a stored 25 shows as "25".
        if(age1 > 0){ user_setting_age1.setText(age1+""); }
        if(age2 > 0){ user_setting_age2.setText(age2+""); }

        Ads.showBanner(this);

    }

    public void save(View v){

        // If no button is checked, sex_id keeps the value loaded in onCreate.
        if(radioButton0.isChecked()){ sex_id = 0; }
        else if(radioButton1.isChecked()){ sex_id = 1; }
        else if(radioButton2.isChecked()){ sex_id = 2; }

        if(checkBox_filter_photo.isChecked()){ photo = 1; }else{ photo = 0; }

        // Empty text is stored as 0; any other text goes to Integer.parseInt, which throws
        // NumberFormatException for non-integer input such as "25a".
        if(String.valueOf(user_setting_age1.getText()).equals("")){ age1 = 0; }
        else{ age1 = Integer.parseInt(String.valueOf(user_setting_age1.getText())); }

        if(String.valueOf(user_setting_age2.getText()).equals("")){ age2 = 0; }
        else{ age2 = Integer.parseInt(String.valueOf(user_setting_age2.getText())); }

        SharedPreferences.Editor ed = mSettings.edit();
        ed.putInt("search_sex_id", sex_id);
        ed.putInt("search_photo", photo);
        ed.putInt("search_age1", age1);
        ed.putInt("search_age2", age2);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the UsersActivity started next sees the new values.
        ed.apply();

        intent_site = new Intent(this, UsersActivity.class);
        startActivity(intent_site);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_users, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The first four ids start their screen and return true. Any other id goes to the else
        // branch: each matching id starts its activity, and the result of
        // super.onOptionsItemSelected is returned. For example, action_filter opens a new instance
        // of this same screen.
        int id = item.getItemId();
        if (id == R.id.action_lenta) {
            intent_site = new Intent(this, VipActivity.class);
            startActivity(intent_site);
        }else if (id == R.id.action_getup) {
            intent_site = new Intent(this, VipActivity.class);
            startActivity(intent_site);
        }else if (id == R.id.action_users) {
            intent_site = new Intent(this, UsersActivity.class);
            startActivity(intent_site);
        }else if (id == R.id.action_filter) {
            intent_site = new Intent(this, UsersSettingActivity.class);
            startActivity(intent_site);
        }else{
            if (id == R.id.action_notice) {
                intent_site = new Intent(this, NoticesActivity.class);
                startActivity(intent_site);
            }if (id == R.id.action_settings) {
                intent_site = new Intent(this, ProfileActivity.class);
                startActivity(intent_site);
            }if (id == R.id.action_vip) {
                intent_site = new Intent(this, VipActivity.class);
                startActivity(intent_site);
            }if (id == R.id.action_support) {
                intent_site = new Intent(this, SupportActivity.class);
                startActivity(intent_site);
            }if (id == R.id.action_menusettings) {
                intent_site = new Intent(this, MenuSettingsActivity.class);
                startActivity(intent_site);
            }

            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
