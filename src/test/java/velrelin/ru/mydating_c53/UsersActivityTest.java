/*
 * Exercises UsersActivity against the test site: who is listed and in what order, the sort by last
 * activity, and the search filter read from APP_PREFERENCES. It also covers loading the next page
 * on scroll, the photo-feed and VIP lists chosen by intent extras, taps on the banner row and on a
 * profile row, the exit confirmation and sending the push token. The helpers at the top sign up
 * the current user, open a list and wait for its adapter, and read a row's title. In every list
 * these tests check, row 0 holds a banner string, so user rows start at index 1.
 */
package velrelin.ru.mydating_c53;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The users list: rows, sorting, the saved filter, paging, the photo feed and VIP lists, taps, back and the push token. */
public class UsersActivityTest extends AppTestBase {
    /** A signed-up user whose push token the site already has, so the list needs no token round. */
    static String me() {
        String session = signUp("Я", "me@mail.example", 1, "1.1.1990");
        // Posting gcm_token stores the value known on the site for this user.
        call("/api/dating/users", session, "gcm_token", "known");
        // The app then acts as this user, which is why the first test's list holds the banner and
        // only the three other users.
        useSession(session);
        return session;
    }

    static UsersActivity open(Intent intent) {
        UsersActivity list = Robolectric.buildActivity(UsersActivity.class, intent).setup().get();
        // Waiting for an adapter lets callers read rows as soon as open returns.
        waitUntil(() -> list.listView_users.getAdapter() != null);
        return list;
    }

    static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), UsersActivity.class);
    }

    static String title(UsersActivity list, int row) {
        // Each row holds a User whose title begins with the name and a comma, which the tests
        // match by prefix.
        return ((User) list.listView_users.getAdapter().getItem(row)).title;
    }

    @Test
    public void listsOtherUsersNewestFirstSortedByVisitsAndFiltered() {
        String masha = signUp("Маша", "masha@mail.example", 2, "1.1.1996");
        signUp("Оля", "olya@mail.example", 2, "1.1.1980");
        signUp("Коля", "kolya@mail.example", 1, "1.1.1992");
        me();
        UsersActivity list = open(intent());
        // Four rows: the VIP banner, then Коля, Оля and Маша, newest sign-up first, so Коля is row
        // 1 and Маша row 3.
        assertEquals(4, list.listView_users.getAdapter().getCount());
        assertEquals(list.getString(R.string.Get_vip), title(list, 0));
        assertTrue(title(list, 1).startsWith("Коля, "));
        assertTrue(title(list, 3).startsWith("Маша, "));
        assertEquals("Новые анкеты", text(list, R.id.textView_users_title));

        call("/api/dating/contacts", masha);  // Маша was on the site last
        // Choosing the active sort starts a new list, in which Маша's recent contacts call puts
        // her at row 1.
        press(list, R.string.Users_active);
        UsersActivity active = open(started(UsersActivity.class));
        assertTrue(title(active, 1).startsWith("Маша, "));

        // The filter asks for sex 2 aged 20 to 35. Маша, born 1996, passes; Оля, born 1980, is too
        // old; Коля has sex 1. That leaves the banner and one row.
        RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putInt("search_sex_id", 2).putInt("search_age1", 20).putInt("search_age2", 35).commit();
        UsersActivity filtered = open(intent());
        assertEquals(2, filtered.listView_users.getAdapter().getCount());
        assertTrue(title(filtered, 1).startsWith("Маша, "));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        for (int i = 0; i < 25; i++) {
            signUp("Гость" + i, "guest" + i + "@mail.example", 2, "1.1.1990");
        }
        me();
        UsersActivity list = open(intent());
        ListView view = list.listView_users;
        // 25 other users plus the banner would make 26 rows, but the first page shows 21: the
        // banner and 20 users.
        assertEquals(21, view.getAdapter().getCount());
        // Selecting the last row, index 20, loads the next page with the remaining 5 users, making
        // 26 rows. Гость0, the oldest sign-up, ends up last at index 25.
        view.setSelection(20);
        waitUntil(() -> view.getAdapter().getCount() == 26);
        assertTrue(title(list, 25).startsWith("Гость0, "));
    }

    @Test
    public void photoFeedAndVipListAndTheirTaps() {
        String withPhoto = signUp("Фото", "photo@mail.example", 2, "1.1.1995");
        // Adding a photo is what puts this user into the photo feed.
        call("/api/user/photos/add", withPhoto, "file_param_1", "png");
        String vip = signUp("Вип", "vip@mail.example", 2, "1.1.1994");
        // Paying sum 30 to the vip endpoint makes this user VIP.
        call("/api/dating/vip", vip, "sum", "30");
        me();

        // lenta 1 opens the photo feed: its own banner and the one user with a photo.
        UsersActivity feed = open(intent().putExtra("lenta", 1));
        assertEquals(2, feed.listView_users.getAdapter().getCount());
        assertEquals(feed.getString(R.string.Popast_v_fotolenta), title(feed, 0));
        assertTrue(title(feed, 1).startsWith("Фото, "));

        // premium 1 opens the VIP list: a banner, then only the VIP user.
        UsersActivity vips = open(intent().putExtra("premium", 1));
        assertEquals(2, vips.listView_users.getAdapter().getCount());
        assertTrue(title(vips, 1).startsWith("Вип, "));

        // Tapping the banner row opens VipActivity; tapping a user row opens that profile, with
        // the user's id and the list's titles as extras.
        vips.listView_users.performItemClick(null, 0, 0);
        started(VipActivity.class);
        vips.listView_users.performItemClick(null, 1, 1);
        Intent profile = started(UserviewActivity.class);
        assertEquals(user("vip@mail.example").id, profile.getIntExtra("user_user_id", 0));
        assertTrue(profile.getStringArrayExtra("user_titles")[0].startsWith("Вип, "));
    }

    @Test
    public void backAsksBeforeItExits() {
        me();
        UsersActivity list = open(intent());
        // Back shows a confirmation: the negative button keeps the screen, the positive one
        // finishes it.
        list.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the looper lets the button's handler run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.isFinishing());
        list.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());
    }

    @Test
    public void thePushTokenReachesTheSiteAndLaterPagesStillShow() throws Exception {
        for (int i = 0; i < 25; i++) {
            signUp("Гость" + i, "guest" + i + "@mail.example", 2, "1.1.1990");
        }
        // This user never posted a gcm_token, so the list has to get one and send it itself.
        useSession(signUp("Новый", "new@mail.example", 1, "1.1.1990"));
        UsersActivity list = open(intent());
        assertEquals(21, list.listView_users.getAdapter().getCount());
        // InstanceID keeps its token in preferences, so asking again returns the same token the
        // app sent.
        String token = InstanceID.getInstance(RuntimeEnvironment.getApplication()).getToken("", "GCM", null);
        waitUntil(() -> token.equals(user("new@mail.example").gcmToken));
        // A gcm_token_flag of 1 in the users reply shows the site has the token recorded.
        assertTrue(call("/api/dating/users", prefs("session")).contains("<gcm_token_flag>1</gcm_token_flag>"));

        waitUntil(() -> list.get_token == 2);  // the token round's reply is in
        // Paging must still work after the token round: selecting row 20 grows the list to 26
        // rows, as in the plain list.
        list.listView_users.setSelection(20);
        waitUntil(() -> list.listView_users.getAdapter().getCount() == 26);
        assertTrue(title(list, 25).startsWith("Гость0, "));
    }
}
