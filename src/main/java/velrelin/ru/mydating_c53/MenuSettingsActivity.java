/*
 * Settings menu whose buttons open the account, questionnaire and photo editors, open
 * SupportActivity for account deletion, or sign out. Signing out removes the stored session and
 * restarts MainActivity on its login form.
 */
package velrelin.ru.mydating_c53;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Settings menu: account, questionnaire, photos, account deletion and exit.
 */
public class MenuSettingsActivity extends AppCompatActivity {
    Intent intent_site;
    Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_settings);
        setTitle(R.string.Settings);

        res = getResources();
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }
    }

    public void profile(View v) {
        intent_site = new Intent(this, ProfileActivity.class);
        startActivity(intent_site);
    }

    public void infoadd(View v) {
        intent_site = new Intent(this, InfoaddActivity.class);
        startActivity(intent_site);
    }

    public void photos(View v) {
        intent_site = new Intent(this, PhotoseditActivity.class);
        startActivity(intent_site);
    }

    public void delete_account(View v) {
        intent_site = new Intent(this, SupportActivity.class);
        // Opens SupportActivity with the extra delete set to 1; the menu itself sends no request.
        intent_site.putExtra("delete", 1);
        startActivity(intent_site);
    }

    public void exit(View v) {
        SharedPreferences.Editor editor = getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE).edit();
        // Once the key is removed, MainActivity and every list screen read an empty session.
        editor.remove("session");
        editor.apply();

        intent_site = new Intent(this, MainActivity.class);
        // mainpage=1 keeps MainActivity on its form; finish drops this menu from the back stack.
        intent_site.putExtra("mainpage", 1);
        startActivity(intent_site);
        finish();
    }
}
