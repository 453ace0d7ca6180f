/*
 * Robolectric tests of the launcher screen: with no saved session it stays open and shows the
 * login form, with a saved session it starts UsersActivity and finishes, and logging in stores a
 * session only when the site accepts the password. A Facebook sign-in with no account set ends in
 * the cancelled message.
 */
package velrelin.ru.mydating_c53;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start: MainActivity as the launcher opens it, and log-in against the site stand-in. */
public class MainActivityTest extends AppTestBase {

    @Test
    public void showsMainPageWithoutSessionAndSkipsItWithOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(main.findViewById(R.id.editText_main_email));
        assertFalse(main.isFinishing());

        // The session string is not checked with the site before UsersActivity starts; any
        // non-empty value skips the main page.
        useSession("s1");
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(UsersActivity.class.getName(), started(UsersActivity.class).getComponent().getClassName());
        assertTrue(again.isFinishing());

        // mainpage=1 (sent by a screen whose session was refused) keeps the main page
        Intent back = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("mainpage", 1);
        assertFalse(Robolectric.buildActivity(MainActivity.class, back).setup().get().isFinishing());
    }

    @Test
    public void logsInAndRefusesAWrongPassword() {
        signUp("Анна", "anna@mail.example", 2, "1.2.1995");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.editText_main_email, "anna@mail.example");
        type(main, R.id.editText_main_password, "wrong");
        press(main, R.string.Login);
        waitForToast("Неверный e-mail или пароль");
        // A refused password leaves the session preference empty.
        assertEquals("", prefs("session"));

        type(main, R.id.editText_main_password, "secret");
        press(main, R.string.Login);
        started(UsersActivity.class);
        // The stored session must map, on the site, to Anna's id, which shows it is the session
        // the site issued.
        assertEquals(user("anna@mail.example").id, (int) site.sessions.get(prefs("session")));
    }

    @Test
    public void facebookButtonWithoutAnAccountIsCancelled() {
        // With the account set to null, pressing the Facebook button is expected to end in the
        // cancelled toast.
        FacebookSignIn.setAccount(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(main, R.string.Facebook);
        assertEquals(main.getString(R.string.Facebook_cancelled), ShadowToast.getTextOfLatestToast());
    }
}
