/*
 * Lists the notices sent to the signed-in user. onCreate reads the stored session and, with a
 * network up, starts DownloadPageTask, whose background step downloadOneUrl POSTs the session and
 * fills items from the XML reply. onPostExecute binds items to the list or, when no session came
 * back, opens MainActivity on its login form. Each Chatview row gets the item's id, its list
 * position, a user name, content and an image URL.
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
import android.widget.ListView;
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
 * Likes, visits and gifts that the user has received.
 */
public class NoticesActivity extends AppCompatActivity {
    Intent intent_site;
    Resources res;
    SharedPreferences mSettings;
    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;
    String session;
    /**
     * Stays empty unless some reply item carries a session element.
     */
    String XmlSession = "";
    ListView listView_notices;
    /**
     * Filled on the background thread and handed to the adapter in onPostExecute.
     */
    ArrayList<Chatview> items = new ArrayList<Chatview>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notices);
        setTitle(R.string.Notices);

        res = getResources();
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }

        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        session = mSettings.getString("session", "");

        listView_notices = (ListView) findViewById(R.id.listView_notices);
        myConnMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Read once; with no connection only a toast appears and no request is made.
        networkinfo = myConnMgr.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected()) {
            // GlobalVars.test picks between two hosts for the same notices path.
            if (GlobalVars.test == 1) {
                new DownloadPageTask().execute("https://beta.api-host.example/api/dating/notices");
            } else {
                new DownloadPageTask().execute("https://api-host.example/api/dating/notices");
            }
        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }

        Ads.showBanner(this);
    }

    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {
        /**
         * Any exception is logged and swallowed; onPostExecute runs regardless, with XmlSession
         * still empty if nothing was parsed.
         */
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
            // mainpage=1 keeps MainActivity on its form even if a session is still stored.
            if (XmlSession.equals("")) {
                intent_site = new Intent(NoticesActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            } else {
                listView_notices.setAdapter(new ChatviewListAdapter(NoticesActivity.this, items));
            }
        }
    }

    private void downloadOneUrl(String myurl) throws IOException, Exception {
        InputStream is = null;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(myurl).openConnection();
            // Timeouts are in milliseconds, so 100 seconds each.
            conn.setReadTimeout(100000);
            conn.setConnectTimeout(100000);
            conn.setRequestMethod("POST");

            // Form body with a leading ampersand, "&xml=1&gzip=1&session=...&lang=...", the values
            // URL-encoded as UTF-8.
            String dataurl = "";
            dataurl += "&xml=1";
            dataurl += "&gzip=1";
            dataurl += "&session=" + URLEncoder.encode(session, "UTF-8");
            dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The body has to be written before getResponseCode, which completes the request.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(dataurl);
            wr.flush();

            // On any other status, items and XmlSession stay unchanged.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");
                is = conn.getInputStream();

                XPath xpath = XPathFactory.newInstance().newXPath();
                NodeList nodes = (NodeList) xpath.evaluate("//item", new InputSource(is), XPathConstants.NODESET);
                // Cleared only after a 200 reply, just before it is parsed.
                items.clear();
                for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
                    // Defaults for missing tags; "0" keeps Integer.parseInt from failing when id
                    // is absent.
                    String id = "0", user_name = "", content = "", image_m_url = "";
                    for (Node child = nodes.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
                        String name = child.getNodeName();
                        // The last item with a session element sets XmlSession.
                        if ("session".equals(name)) XmlSession = child.getTextContent();
                        if ("id".equals(name)) id = child.getTextContent();
                        if ("user_name".equals(name)) user_name = child.getTextContent();
                        if ("content".equals(name)) content = child.getTextContent();
                        if ("image_m_url".equals(name)) image_m_url = child.getTextContent();
                    }
                    // the first item is the header
                    if (i > 0) {
                        // Item i becomes row i - 1, e.g. four items give rows numbered 0 to 2; a
                        // non-numeric id throws and stops parsing, keeping the rows added so far.
                        items.add(new Chatview(Integer.parseInt(id), i - 1, user_name, content, image_m_url));
                    }
                }
            }
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the reply stream on every path.
            if (is != null) {
                is.close();
            }
        }
    }
}
