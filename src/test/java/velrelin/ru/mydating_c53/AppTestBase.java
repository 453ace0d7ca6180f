package velrelin.ru.mydating_c53;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import datingsite.DatingSite;

/** Starts the dating-site stand-in for each test class and holds the helpers the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static DatingSite site;

    @BeforeClass
    public static void startSite() throws Exception {
        site = new DatingSite(Integer.getInteger("http.proxyPort"), System.getProperty("fake.keystore"));
    }

    @AfterClass
    public static void stopSite() throws Exception {
        site.close();
    }

    /** Each test starts with an empty site. */
    @Before
    public void emptySite() {
        synchronized (site) {
            site.users.clear();
            site.sessions.clear();
            site.photos.clear();
            site.contacts.clear();
            site.events.clear();
            site.support.clear();
            site.requests.clear();
            site.failing.clear();
        }
    }

    /** Calls the site directly, as another user's phone would; key-value pairs. */
    static String call(String path, String session, String... kv) {
        Map<String, String> p = new HashMap<>();
        p.put("session", session);
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        synchronized (site) {
            return site.answer(path, p);
        }
    }

    /** Signs a user up on the site; returns the new session. */
    static String signUp(String name, String email, int sexId, String birthday) {
        String xml = call("/api/dating/signup", "", "name", name, "email", email, "password", "secret",
                "sex_id", "" + sexId, "date_birthday", birthday, "city_name", "Москва");
        return xml.replaceAll(".*<session>(.*)</session>.*", "$1");
    }

    static DatingSite.User user(String email) {
        synchronized (site) {
            return site.byEmail(email);
        }
    }

    static void useSession(String session) {
        RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)
                .edit().putString("session", session).commit();
    }

    static String prefs(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)
                .getString(key, "");
    }

    /** Lets the AsyncTasks and Picasso run and the main looper deliver their results until c holds. */
    static void waitUntil(BooleanSupplier c) {
        for (int i = 0; i < 300; i++) {
            if (c.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** The next activity started (skipping others) that is of the given class. */
    static Intent started(Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (i != null && !screen.getName().equals(i.getComponent().getClassName())) {
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            found[0] = i;
            return i != null;
        });
        return found[0];
    }

    /** Holds the app's requests back until runNext() sends them one by one, as a slow network would. */
    static List<Runnable> holdRequests() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Sends the oldest held request and delivers its result. */
    static void runNext(List<Runnable> held) {
        held.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when every request the site has had came over TLS. */
    static boolean allOverTls() {
        synchronized (site) {
            return !site.requests.isEmpty() && site.requests.stream().allMatch(r -> r.startsWith("https "));
        }
    }

    static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Plays the gallery: answers the activity's pick request with this image file. */
    static void pickFromGallery(Activity a, File file) throws IOException {
        pickFromGallery(a, file, file.getPath());
    }

    /** The same with the file path the gallery gives for it, null as document providers give. */
    static void pickFromGallery(Activity a, File file, String path) throws IOException {
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://gallery.test/images/" + file.getName());
        ShadowContentResolver resolver = shadowOf(a.getContentResolver());
        resolver.setCursor(uri, new BaseCursor() {
            public int getColumnIndexOrThrow(String column) {
                return 0;
            }

            public boolean moveToFirst() {
                return true;
            }

            public String getString(int column) {
                return path;
            }

            public void deactivate() {
            }
        });
        resolver.registerInputStream(uri, new FileInputStream(file));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Clicks the button whose label is the string resource label. */
    static void press(Activity a, int label) {
        Button b = find(a.getWindow().getDecorView(), a.getString(label));
        if (b == null) {
            fail("no button " + a.getString(label));
        }
        b.performClick();
    }

    private static Button find(View v, String label) {
        if (v instanceof Button && label.equals(String.valueOf(((Button) v).getText()))) {
            return (Button) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = find(((ViewGroup) v).getChildAt(i), label);
            if (b != null) {
                return b;
            }
        }
        return null;
    }
}
