/*
 * Follows a profile opened from UsersActivity and checks each action against the site's event log.
 * The first test covers the visit recorded on opening, a like, a message, a spam complaint, the
 * photo screen, moving to the next profile and a gift sent from SendgiftActivity. The second test
 * holds outgoing requests with holdRequests and releases them one at a time with runNext. It shows
 * that a like goes to the profile it was pressed on even after Next, and that a failed message
 * send shows the error and keeps the text.
 */
package velrelin.ru.mydating_c53;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import datingsite.DatingSite;

/** A profile opened from the users list: visit, like, message, complaint, next, photos and a gift. */
public class UserviewActivityTest extends AppTestBase {

    /**
     * Looks for an event of the given kind between the two ids whose content starts with the given
     * text; an empty content matches any event. The scan holds the site's lock from start to end.
     */
    static boolean has(String kind, int from, int to, String content) {
        synchronized (site) {
            for (DatingSite.Event e : site.events) {
                if (e.kind.equals(kind) && e.from == from && e.to == to && e.content.startsWith(content)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Test
    public void profileJobs() {
        String bob = signUp("Боб", "bob@mail.example", 1, "1.1.1990");
        call("/api/user/photos/add", bob, "file_param_1", "a");
        call("/api/user/photos/add", bob, "file_param_1", "b");
        String carl = signUp("Карл", "carl@mail.example", 1, "1.1.1991");
        // Карл sends Боб gift 2, so Боб's profile shows one gift.
        call("/api/dating/gifts/send", carl, "user2_id", "" + user("bob@mail.example").id, "gift_id", "2");
        String session = signUp("Я", "me@mail.example", 2, "1.1.1992");
        // As in UsersActivityTest.me, the token is posted beforehand so the list needs no token
        // round.
        call("/api/dating/users", session, "gcm_token", "known");
        useSession(session);
        int me = user("me@mail.example").id, bobId = user("bob@mail.example").id, carlId = user("carl@mail.example").id;

        UsersActivity list = Robolectric.buildActivity(UsersActivity.class).setup().get();
        waitUntil(() -> list.listView_users.getAdapter() != null);
        list.listView_users.performItemClick(null, 2, 2);  // rows: banner, Карл, Боб
        // The profile is built from the intent the list started.
        UserviewActivity view = Robolectric.buildActivity(UserviewActivity.class, started(UserviewActivity.class)).setup().get();
        assertTrue(text(view, R.id.textView_users_title).startsWith("Боб, "));
        assertEquals(1, ((LinearLayout) view.findViewById(R.id.ll_userview_gifts)).getChildCount());
        // The visit may be recorded after the screen is up, hence the wait.
        waitUntil(() -> has("visit", me, bobId, ""));

        press(view, R.string.Like);
        waitForToast("Вам понравилась анкета");
        assertTrue(has("like", me, bobId, ""));

        type(view, R.id.editText_userview_msg, "Привет, Боб");
        press(view, R.string.Send);
        waitForToast("Сообщение отправлено");
        assertTrue(has("message", me, bobId, "Привет, Боб"));
        // A sent message clears the input.
        assertEquals("", text(view, R.id.editText_userview_msg));

        press(view, R.string.Actions);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        waitForToast("Ваше сообщение отправлено");
        synchronized (site) {
            assertTrue(site.support.get(0).endsWith("|" + bobId + "|" + view.getString(R.string.reklama_spam)));
        }

        press(view, R.string.Photo);
        Intent photos = started(PhotoviewActivity.class);
        PhotoviewActivity photoview = Robolectric.buildActivity(PhotoviewActivity.class, photos).setup().get();
        // Боб added two photos, so the photo screen has two children.
        assertEquals(2, ((LinearLayout) photoview.findViewById(R.id.ll_photoview)).getChildCount());

        press(view, R.string.Next);  // past the last profile: back to the first, Карл
        assertTrue(text(view, R.id.textView_users_title).startsWith("Карл, "));
        waitUntil(() -> has("visit", me, carlId, ""));

        press(view, R.string.Gift);
        SendgiftActivity gifts = Robolectric.buildActivity(SendgiftActivity.class, started(SendgiftActivity.class)).setup().get();
        LinearLayout catalogue = (LinearLayout) gifts.findViewById(R.id.ll_sendgift);
        // The test waits until three gift views are in the catalogue before tapping one.
        waitUntil(() -> catalogue.getChildCount() == 3);
        catalogue.getChildAt(0).performClick();
        waitForToast("Подарок отправлен");
        String row = call("/api/dating/users", session, "user_id", "" + carlId);
        // Tapping the first gift sends gift 1 to Карл; the users reply for Карл then lists one
        // gift with its image address.
        assertTrue(row, row.contains("<gifts>1</gifts><gifts_url>http://service.example/gifts/1.png</gifts_url>"));
    }

    @Test
    public void aLikeGoesToTheProfileTappedAndAFailedSendIsShown() {
        signUp("Боб", "bob@mail.example", 1, "1.1.1990");
        signUp("Карл", "carl@mail.example", 1, "1.1.1991");
        String session = signUp("Я", "me@mail.example", 2, "1.1.1992");
        call("/api/dating/users", session, "gcm_token", "known");
        useSession(session);
        int me = user("me@mail.example").id, bobId = user("bob@mail.example").id, carlId = user("carl@mail.example").id;
        UsersActivity list = Robolectric.buildActivity(UsersActivity.class).setup().get();
        waitUntil(() -> list.listView_users.getAdapter() != null);
        list.listView_users.performItemClick(null, 2, 2);  // Боб
        // Requests made after this point wait in held until runNext releases the next one. This
        // fixes the order in which the like, Next and the send reach the site.
        List<Runnable> held = holdRequests();
        UserviewActivity view = Robolectric.buildActivity(UserviewActivity.class, started(UserviewActivity.class)).setup().get();
        runNext(held);

        press(view, R.string.Like);
        press(view, R.string.Next);  // before the like has been sent
        // Only once the like request is released is it checked. It must name Боб, the profile it
        // was pressed on, not Карл, who is shown now.
        runNext(held);
        assertTrue(has("like", me, bobId, ""));
        assertFalse(has("like", me, carlId, ""));
        runNext(held);

        // Marking the send endpoint as failing makes the site answer 500, which the screen shows
        // as the error string followed by the status text and code.
        site.failing.add("/api/dating/contacts/send");
        type(view, R.id.editText_userview_msg, "Привет, Карл");
        press(view, R.string.Send);
        runNext(held);
        waitForToast(view.getString(R.string.error) + ": Internal Server Error . Error Code : 500");
        // On failure the text stays in the input so it can be sent again.
        assertEquals("Привет, Карл", text(view, R.id.editText_userview_msg));
    }
}
