/*
 * Drives the sign-up screen under Robolectric in two ways. In the first, the test types name,
 * e-mail and password, checks a sex button and picks a birthday in the date dialog. In the second,
 * a FacebookSignIn account is set first and the screen is reached from MainActivity, so its fields
 * come prefilled and it has no password field. Each path ends on PhotoseditActivity and is checked
 * against the site's stored user and the session id kept in preferences. The first test also signs
 * up the same e-mail again and expects a refusal toast.
 */
package velrelin.ru.mydating_c53;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import datingsite.DatingSite;

/** Sign-up with a password and through the Facebook stand-in. */
public class SignupActivityTest extends AppTestBase {

    @Test
    public void signsUpWithAPasswordAndRefusesAUsedEmail() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored once the screen has opened
        // offline.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);  // offline when the screen opens
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // Restoring the network after the screen is built means the sign-up pressed later runs
        // with a connection.
        shadowOf(network).setActiveNetworkInfo(online);
        type(signup, R.id.editText_signup_name, "Вера");
        type(signup, R.id.editText_signup_email, "vera@mail.example");
        type(signup, R.id.editText_signup_password, "pass1");
        ((RadioButton) signup.findViewById(R.id.radioButton2signup)).setChecked(true);
        press(signup, R.string.Birthday);
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 4 is May: the label reads 20.5.1995 and the
        // stored birthday is 1995-05-20.
        date.updateDate(1995, 4, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's date callback run before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20.5.1995", text(signup, R.id.textView_signup_birthday));
        press(signup, R.string.Signup);

        started(PhotoseditActivity.class);
        DatingSite.User vera = user("vera@mail.example");
        // The session saved under the preferences key session must map to Вера's id in the site's
        // session table.
        assertEquals(vera.id, (int) site.sessions.get(prefs("session")));
        assertEquals("pass1", vera.password);
        assertEquals(LocalDate.of(1995, 5, 20), vera.birthday);
        // Checking radioButton2signup gives sexId 2.
        assertEquals(2, vera.sexId);
        // No city was typed in this test, yet the user is stored with this city name.
        assertEquals("Москва", vera.cityName);
        assertTrue(allOverTls());

        // A second sign-up with the same e-mail must be refused with a toast, even with a
        // different password.
        SignupActivity again = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(again, R.id.editText_signup_name, "Вера");
        type(again, R.id.editText_signup_email, "vera@mail.example");
        type(again, R.id.editText_signup_password, "pass2");
        ((RadioButton) again.findViewById(R.id.radioButton2signup)).setChecked(true);
        press(again, R.string.Signup);
        waitForToast("Этот e-mail уже зарегистрирован");
    }

    @Test
    public void signsUpThroughFacebookWithoutAPassword() {
        // The account's birthday is given month first, 03/15/1992, and the screen shows it day
        // first as 15.3.1992; the last argument 2 matches the checked radioButton2signup.
        FacebookSignIn.setAccount(new FacebookSignIn("fb-token", "fb42", "Лена", "lena@mail.example", "03/15/1992", 2));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            press(main, R.string.Facebook);
            // The sign-up screen is built from the intent MainActivity started, so whatever
            // MainActivity passed along reaches it.
            SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, started(SignupActivity.class)).setup().get();
            // With an account set, the layout has no password field at all, so findViewById
            // returns null.
            assertNull(signup.findViewById(R.id.editText_signup_password));
            assertEquals("Лена", text(signup, R.id.editText_signup_name));
            assertEquals("15.3.1992", text(signup, R.id.textView_signup_birthday));
            assertTrue(((RadioButton) signup.findViewById(R.id.radioButton2signup)).isChecked());
            press(signup, R.string.Signup);

            started(PhotoseditActivity.class);
            DatingSite.User lena = user("lena@mail.example");
            assertEquals(lena.id, (int) site.sessions.get(prefs("session")));
            // The user is linked by the account's id fb42 instead of a password.
            assertEquals("fb42", lena.fbUserId);
            assertEquals(LocalDate.of(1992, 3, 15), lena.birthday);
        } finally {
            // The account is set through a static call, so clearing it here keeps later tests from
            // starting with it.
            FacebookSignIn.setAccount(null);
        }
    }
}
