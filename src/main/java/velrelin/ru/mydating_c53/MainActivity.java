/*
 * Log-in screen and entry point: onCreate either forwards a stored session to UsersActivity or
 * shows the email and password form. login starts DownloadPageTask, whose background step
 * downloadOneUrl POSTs the form and reads session and error from the reply's first item.
 * onPostExecute then shows the error, reports a missing session, or saves the session under
 * "session" in APP_PREFERENCES, the key the other screens read, and opens UsersActivity. signup
 * and facebook both hand over to SignupActivity, the latter with the account fields from
 * FacebookSignIn.
 */
package velrelin.ru.mydating_c53;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Start screen. With a stored session (and no mainpage=1) it goes straight to the users list,
 * otherwise it offers log-in, sign-up and Facebook sign-in.
 */
public class MainActivity extends AppCompatActivity {
    SharedPreferences mSettings;
    Resources res;
    Intent intent_site;
    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;
    EditText editText_main_email, editText_main_password;
    /**
     * Reset at the start of each request, so a repeated attempt does not reuse an earlier reply.
     */
    String XmlSession = "";
    String XmlError = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();

        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        String session = mSettings.getString("session", "");
        // Other screens pass mainpage=1 after a lost session or on exit, which keeps this form on
        // screen even when a session is stored.
        if (!session.equals("") && getIntent().getIntExtra("mainpage", 0) != 1) {
            intent_site = new Intent(this, UsersActivity.class);
            startActivity(intent_site);
            // finish and return skip the layout setup, so this activity is never shown and does
            // not stay on the back stack.
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        setTitle(R.string.app_name);

        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }

        myConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Read once; login checks this snapshot, so a connection that comes up later is not seen
        // until the activity is created again.
        networkinfo = myConnMgr.getActiveNetworkInfo();

        editText_main_email = (EditText) findViewById(R.id.editText_main_email);
        editText_main_password = (EditText) findViewById(R.id.editText_main_password);
    }

    /**
     * Sends the typed email and password; if there was no connection when onCreate ran, only a
     * toast is shown.
     */
    public void login(View view) {
        if (networkinfo != null && networkinfo.isConnected()) {
            if (GlobalVars.test == 1) {
                new DownloadPageTask().execute("https://beta.api-host.example/api/dating/login");
            } else {
                new DownloadPageTask().execute("https://api-host.example/api/dating/login");
            }
        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    public void signup(View view) {
        intent_site = new Intent(this, SignupActivity.class);
        startActivity(intent_site);
    }

    public void facebook(View view) {
        // On success every account field is passed on to SignupActivity as an extra; a cancel only
        // shows a toast.
        FacebookSignIn.logIn(this, new FacebookSignIn.Callback() {
            @Override
            public void onSuccess(FacebookSignIn account) {
                intent_site = new Intent(MainActivity.this, SignupActivity.class);
                intent_site.putExtra("fb_access_token", account.accessToken);
                intent_site.putExtra("fb_user_id", account.userId);
                intent_site.putExtra("user_name", account.name);
                intent_site.putExtra("user_email", account.email);
                intent_site.putExtra("user_birthday", account.birthday);
                intent_site.putExtra("user_sex_id", account.sexId);
                startActivity(intent_site);
            }

            @Override
            public void onCancel() {
                Toast.makeText(getApplicationContext(), res.getString(R.string.Facebook_cancelled), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {
        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            try {
                downloadOneUrl(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // Order matters: a server error text wins over a missing session, and only a reply
            // with a session and no error logs in.
            if (!XmlError.equals("")) {
                Toast.makeText(MainActivity.this, XmlError, Toast.LENGTH_LONG).show();
            } else if (XmlSession.equals("")) {
                Toast.makeText(MainActivity.this, res.getString(R.string.error_session), Toast.LENGTH_LONG).show();
            } else {
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString("session", XmlSession);
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // UsersActivity started next already sees the session.
                editor.apply();

                intent_site = new Intent(MainActivity.this, UsersActivity.class);
                startActivity(intent_site);
                // finish removes the login form from the back stack.
                finish();
            }
        }
    }

    private void downloadOneUrl(String myurl) throws IOException, Exception {
        InputStream is = null;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(myurl).openConnection();
            conn.setReadTimeout(100000);
            conn.setConnectTimeout(100000);
            conn.setRequestMethod("POST");

            // Cleared here, on the background thread, before the reply is parsed.
            XmlSession = "";
            XmlError = "";

            String dataurl = "";
            dataurl += "&xml=1";
            dataurl += "&gzip=1";
            // Email and password are taken from the fields as they are when the request runs,
            // URL-encoded as UTF-8.
            dataurl += "&email=" + URLEncoder.encode(String.valueOf(editText_main_email.getText()), "UTF-8");
            dataurl += "&password=" + URLEncoder.encode(String.valueOf(editText_main_password.getText()), "UTF-8");
            dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(dataurl);
            wr.flush();

            // A non-200 reply leaves both fields empty, which onPostExecute reports as a session
            // error.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");
                is = conn.getInputStream();

                XPath xpath = XPathFactory.newInstance().newXPath();
                NodeList nodes = (NodeList) xpath.evaluate("//item", new InputSource(is), XPathConstants.NODESET);
                // Only the first item is read; any later items are ignored.
                if (nodes != null && nodes.getLength() > 0) {
                    for (Node child = nodes.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
                        if ("session".equals(child.getNodeName())) {
                            XmlSession = child.getTextContent();
                        }
                        // Both tags may be present; onPostExecute then shows the error and does
                        // not save the session.
                        if ("error".equals(child.getNodeName())) {
                            XmlError = child.getTextContent();
                        }
                    }
                }
            }
            // IOExceptions are logged here and other exceptions reach doInBackground; in both
            // cases onPostExecute still runs.
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the reply stream whatever happened during parsing.
            if (is != null) {
                is.close();
            }
        }
    }
}
