/*
 * Robolectric tests of the conversation and notice screens, run against the DatingSite that
 * AppTestBase empties before each test. Each test seeds the site through call() as another user,
 * stores the tested user's session in preferences, builds the activity and then waits on its list
 * adapter, because the screens load their data asynchronously. The second test queues the app's
 * requests so it can release them one at a time and check how overlapping loads settle.
 */
package velrelin.ru.mydating_c53;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Conversations (ChatsActivity, ChatviewActivity) and notices. */
public class ChatsActivityTest extends AppTestBase {

    @Test
    public void conversationIsListedShownAnsweredAndLeadsToTheProfile() {
        // Bob is signed up with sex_id 1 and the tested user with 2; each signUp returns the
        // session that call() later acts with.
        String bob = signUp("Боб", "bob@mail.example", 1, "1.1.1990");
        String session = signUp("Я", "me@mail.example", 2, "1.1.1992");
        useSession(session);
        String meId = "" + user("me@mail.example").id;
        // One message from Bob and one gift from the tested user give the conversation the two
        // entries that the later count of 2 expects.
        call("/api/dating/contacts/send", bob, "user2_id", meId, "content", "Привет!");
        call("/api/dating/gifts/send", session, "user2_id", "" + user("bob@mail.example").id, "gift_id", "3");

        ChatsActivity chats = Robolectric.buildActivity(ChatsActivity.class).setup().get();
        waitUntil(() -> chats.listView_chats.getAdapter() != null);
        assertEquals(1, chats.listView_chats.getAdapter().getCount());
        // Only the prefix is checked because the listed title carries more text after the name and
        // comma.
        assertTrue(((User) chats.listView_chats.getAdapter().getItem(0)).title.startsWith("Боб, "));
        // A null view at position 0 runs the list's click listener as a tap on the first row
        // would.
        chats.listView_chats.performItemClick(null, 0, 0);
        Intent open = started(ChatviewActivity.class);
        assertEquals(user("bob@mail.example").id, open.getIntExtra("user_user_id", 0));

        ChatviewActivity chat = Robolectric.buildActivity(ChatviewActivity.class, open).setup().get();
        // The field is tested for null before its adapter, since right after setup the list may
        // not be there yet.
        waitUntil(() -> chat.listView_chatview != null && chat.listView_chatview.getAdapter().getCount() == 2);
        assertEquals("Привет!", ((Chatview) chat.listView_chatview.getAdapter().getItem(0)).content);
        View giftRow = chat.listView_chatview.getAdapter().getView(1, null, chat.listView_chatview);
        ImageView image = chat.listView_chatview.getAdapter().getView(0, giftRow, chat.listView_chatview)
                .findViewById(R.id.imageView_chatview_image);  // the gift row recycled for the text
        // The text row must drop the gift image and return its width to WRAP_CONTENT; checking
        // both catches anything left over from the recycled gift row.
        assertNull(image.getDrawable());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, image.getLayoutParams().width);
        // Opening the conversation marks Bob's message as read, so the site reports no new posts
        // for the tested user.
        assertTrue(call("/api/dating/users", session).contains("<posts_new>0</posts_new>"));

        // Sending with an empty field only shows a toast; nothing reaches the site.
        press(chat, R.string.Send);
        waitForToast("Введите текст сообщения");
        type(chat, R.id.editText_chatview_msg, "Здравствуй");
        press(chat, R.string.Send);
        waitForToast("Сообщение отправлено");
        // After a successful send the conversation reloads and grows from two entries to three.
        waitUntil(() -> chat.listView_chatview.getAdapter().getCount() == 3);
        ListAdapter posts = chat.listView_chatview.getAdapter();
        assertEquals("Здравствуй", ((Chatview) posts.getItem(2)).content);
        assertEquals("Я", ((Chatview) posts.getItem(2)).user_name);

        press(chat, R.string.Profile);
        Intent profile = started(UserviewActivity.class);
        // The profile screen gets the titles as an array; its first element is Bob's.
        assertTrue(profile.getStringArrayExtra("user_titles")[0].startsWith("Боб, "));
        UserviewActivity view = Robolectric.buildActivity(UserviewActivity.class, profile).setup().get();
        // The one gift row is the gift sent at the start of the test.
        assertEquals(1, ((LinearLayout) view.findViewById(R.id.ll_userview_gifts)).getChildCount());
    }

    @Test
    public void aProfileTapDuringALoadAndAFailedReloadAfterSendingEachKeepTheirOwnResult() {
        String bob = signUp("Боб", "bob@mail.example", 1, "1.1.1990");
        useSession(signUp("Я", "me@mail.example", 2, "1.1.1992"));
        String meId = "" + user("me@mail.example").id;
        call("/api/dating/contacts/send", bob, "user2_id", meId, "content", "Привет!");
        call("/api/dating/contacts/send", bob, "user2_id", meId, "content", "Как дела?");
        // The chat intent is built by hand from the site's first contact, so the conversation
        // opens without going through ChatsActivity.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatviewActivity.class)
                .putExtra("contact_id", (int) site.contacts.keySet().iterator().next())
                .putExtra("user_user_id", user("bob@mail.example").id).putExtra("user_image_s_url", "")
                .putExtra("user_title", "Боб");

        // Requests are held before the activity is built, so its first load is queued rather than
        // sent.
        List<Runnable> held = holdRequests();
        ChatviewActivity chat = Robolectric.buildActivity(ChatviewActivity.class, open).setup().get();
        press(chat, R.string.Profile);  // while the conversation is still on its way
        // The first held request is the conversation load; releasing it fills both of Bob's
        // messages.
        runNext(held);
        assertEquals(2, chat.listView_chatview.getAdapter().getCount());
        assertEquals("Как дела?", ((Chatview) chat.listView_chatview.getAdapter().getItem(1)).content);
        // The second is the profile request from the earlier tap, which still opens
        // UserviewActivity after the load finished.
        runNext(held);
        assertTrue(started(UserviewActivity.class).getStringArrayExtra("user_titles")[0].startsWith("Боб, "));

        type(chat, R.id.editText_chatview_msg, "Хорошо");
        press(chat, R.string.Send);
        // The send itself is released first, and its success toast appears before the reload runs.
        runNext(held);
        waitForToast("Сообщение отправлено");
        // From here the site answers the conversation reload with an error.
        site.failing.add("/api/dating/contact/posts");
        runNext(held);  // the reload fails
        assertTrue(held.isEmpty());  // and is not sent again and again
    }

    @Test
    public void noticesListALikeAndAVisit() {
        String bob = signUp("Боб", "bob@mail.example", 1, "1.1.1990");
        useSession(signUp("Я", "me@mail.example", 2, "1.1.1992"));
        String meId = "" + user("me@mail.example").id;
        // A like and then a visit from Bob each leave one notice for the tested user.
        call("/my/likes/send", bob, "user2_id", meId);
        call("/api/user/vizit", bob, "user2_id", meId);

        NoticesActivity notices = Robolectric.buildActivity(NoticesActivity.class).setup().get();
        waitUntil(() -> notices.listView_notices.getAdapter() != null);
        ListAdapter rows = notices.listView_notices.getAdapter();
        assertEquals(2, rows.getCount());
        // The visit, sent after the like, is listed first.
        assertEquals("Просмотр вашей анкеты", ((Chatview) rows.getItem(0)).content);
        assertEquals("Вы понравились", ((Chatview) rows.getItem(1)).content);
        assertEquals("Боб", ((Chatview) rows.getItem(1)).user_name);
    }
}
