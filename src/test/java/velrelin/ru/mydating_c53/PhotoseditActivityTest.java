/*
 * Robolectric tests of the own-photos screen: a picked image file is uploaded, listed and deleted
 * when checked. After a failed first load, the screen shows the error without sending the user
 * back to log in, and Delete and a pick whose gallery gives no file path still work.
 */
package velrelin.ru.mydating_c53;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** One's own photos: add a picked image, see it listed, delete it checked. */
public class PhotoseditActivityTest extends AppTestBase {

    @Test
    public void addsListsAndDeletesAPhoto() throws Exception {
        useSession(signUp("Я", "me@mail.example", 2, "1.1.1992"));
        PhotoseditActivity photos = Robolectric.buildActivity(PhotoseditActivity.class).setup().get();
        // The adapter field is set only once the photo list has loaded, so the test waits for it
        // before counting.
        waitUntil(() -> photos.PhotoseditListAdapter != null);
        assertEquals(0, photos.PhotoseditListAdapter.getCount());

        // An image from the app's own resources serves as the picked photo.
        File image = new File("src/main/res/mipmap-mdpi/nophoto3.png");
        press(photos, R.string.Add_photo);
        pickFromGallery(photos, image);
        waitUntil(() -> photos.PhotoseditListAdapter.getCount() == 1);
        Photoedit row = photos.PhotoseditListAdapter.getPhotoedit(0);
        // The listed medium URL is built from the new photo's id on the site.
        assertEquals("http://service.example/photos/" + row.id, row.image_m_url);
        synchronized (site) {
            // The site must hold exactly the bytes of the picked file.
            assertArrayEquals(Files.readAllBytes(image.toPath()), site.photos.get(row.id));
        }

        ((CheckBox) photos.listView_photosedit.getAdapter().getView(0, null, photos.listView_photosedit)
                .findViewById(R.id.checkBox_photosedit_row)).setChecked(true);
        // Only rows whose checkbox is checked are deleted; here that is the single row.
        press(photos, R.string.Delete_photo);
        waitForToast("Фото удалены");
        assertEquals(0, photos.PhotoseditListAdapter.getCount());
        assertTrue(user("me@mail.example").photos.isEmpty());
        assertTrue(allOverTls());
    }

    @Test
    public void aFailedLoadIsShownAndDeleteAndAPathlessPickStillWork() throws Exception {
        useSession(signUp("Я", "me@mail.example", 2, "1.1.1992"));
        site.failing.add("/api/user/photos");
        PhotoseditActivity photos = Robolectric.buildActivity(PhotoseditActivity.class).setup().get();
        waitForToast(photos.getString(R.string.error) + ": Internal Server Error . Error Code : 500");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());  // not sent to log in

        site.failing.clear();
        press(photos, R.string.Delete_photo);  // nothing listed yet
        waitUntil(() -> photos.PhotoseditListAdapter != null);

        press(photos, R.string.Add_photo);
        // A null path mimics a document provider, so the upload has to read the image through the
        // content URI.
        pickFromGallery(photos, new File("src/main/res/mipmap-mdpi/nophoto3.png"), null);
        // The pick still completes and the screen goes on to UsersActivity.
        started(UsersActivity.class);
    }
}
