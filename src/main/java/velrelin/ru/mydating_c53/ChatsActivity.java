/*
 * Shows the signed-in user's contacts as a list and opens a conversation when one is tapped.
 * onCreate reads the stored session and, if a network is up, starts DownloadPageTask, whose
 * background step calls downloadOneUrl to POST the session and fill users and contact_ids from the
 * XML reply. onPostExecute then either binds users to the list or, when no session came back,
 * opens MainActivity. users and contact_ids are parallel lists: list position n maps to
 * users.get(n) and contact_ids.get(n), so both must be filled and cleared together.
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
import android.widget.AdapterView;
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
 * The user's conversations; a tap opens the conversation in ChatviewActivity.
 */
public class ChatsActivity extends AppCompatActivity {
    Intent intent_site;
    Resources res;
    SharedPreferences mSettings;
    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;
    String session;
    /**
     * Empty until a reply item carries a session element; onPostExecute treats empty as a lost or
     * rejected session.
     */
    String XmlSession = "";
    ListView listView_chats;
    ArrayList<User> users = new ArrayList<User>();
    /**
     * Contact ids in the same order as users, read by list position in the click handler.
     */
    ArrayList<Integer> contact_ids = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats);
        setTitle(R.string.Chats);

        res = getResources();
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }

        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        // The key MainActivity writes after a login; empty when none is stored, and then sent as
        // an empty value.
        session = mSettings.getString("session", "");

        listView_chats = (ListView) findViewById(R.id.listView_chats);
        listView_chats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes users and contact_ids alike, because downloadOneUrl appends to
                // both in the same step.
                User p = users.get(position);
                intent_site = new Intent(ChatsActivity.this, ChatviewActivity.class);
                intent_site.putExtra("contact_id", contact_ids.get(position).intValue());
                intent_site.putExtra("user_user_id", p.id);
                intent_site.putExtra("user_image_s_url", p.image_s_url);
                intent_site.putExtra("user_title", p.title);
                intent_site.putExtra("user_city_name", p.city_name);
                startActivity(intent_site);
            }
        });

        // The network state is read once here; without a connection no request is made and the
        // list stays empty.
        myConnMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        networkinfo = myConnMgr.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected()) {
            // GlobalVars.test picks between two hosts for the same contacts path.
            if (GlobalVars.test == 1) {
                new DownloadPageTask().execute("https://beta.api-host.example/api/dating/contacts");
            } else {
                new DownloadPageTask().execute("https://api-host.example/api/dating/contacts");
            }
        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }

        Ads.showBanner(this);
    }

    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {
        /**
         * Runs downloadOneUrl off the main thread; every exception is logged and swallowed, so a
         * failed request shows up only as an unchanged XmlSession and empty lists.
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
            // With mainpage=1, MainActivity shows its login form even if a session is still
            // stored, instead of forwarding to the users list.
            if (XmlSession.equals("")) {
                intent_site = new Intent(ChatsActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            } else {
                // The adapter gets the list filled in the background; it is empty if the reply had
                // a session but no contact items.
                listView_chats.setAdapter(new UsersListAdapter(ChatsActivity.this, users));
            }
        }
    }

    private void downloadOneUrl(String myurl) throws IOException, Exception {
        InputStream is = null;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(myurl).openConnection();
            // Both timeouts are in milliseconds, so 100000 is 100 seconds.
            conn.setReadTimeout(100000);
            conn.setConnectTimeout(100000);
            conn.setRequestMethod("POST");

            // The body is form-encoded with a leading ampersand, e.g. session "a b" and language
            // key "en" give "&xml=1&gzip=1&session=a+b&lang=en".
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

            // The body has to be written before getResponseCode, which completes the request and
            // reads the reply.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(dataurl);
            wr.flush();

            // Any other status leaves the lists and XmlSession as they were, which onPostExecute
            // handles as a missing session.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");
                is = conn.getInputStream();

                XPath xpath = XPathFactory.newInstance().newXPath();
                // Collects every item element anywhere in the document, in document order.
                NodeList nodes = (NodeList) xpath.evaluate("//item", new InputSource(is), XPathConstants.NODESET);
                // Cleared only after a 200 reply, so a failed request keeps whatever the lists
                // already held.
                users.clear();
                contact_ids.clear();
                for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
                    // Defaults for an item that lacks a field; the "0" ids keep Integer.parseInt
                    // from failing on a missing tag.
                    String contact_id = "0", user_id = "0", title = "", city_name = "", image_s_url = "", posts = "";
                    for (Node child = nodes.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
                        String name = child.getNodeName();
                        // Any item may set XmlSession; the last one with a session element wins.
                        if ("session".equals(name)) XmlSession = child.getTextContent();
                        if ("contact_id".equals(name)) contact_id = child.getTextContent();
                        if ("user_id".equals(name)) user_id = child.getTextContent();
                        if ("title".equals(name)) title = child.getTextContent();
                        if ("city_name".equals(name)) city_name = child.getTextContent();
                        if ("image_s_url".equals(name)) image_s_url = child.getTextContent();
                        if ("posts".equals(name)) posts = child.getTextContent();
                    }
                    // the first item is the header
                    if (i > 0) {
                        // Item i lands at list position i - 1, e.g. a reply with three items gives
                        // two contacts at positions 0 and 1. A non-numeric id throws
                        // NumberFormatException, which passes the IOException handler, is logged
                        // by doInBackground and leaves the lists filled only up to that item.
                        contact_ids.add(Integer.parseInt(contact_id));
                        // image_s_url is passed twice and the remaining arguments are constants; i
                        // - 1 matches the position the click handler uses.
                        users.add(new User(title, true, Integer.parseInt(user_id), i - 1, image_s_url, image_s_url, posts, city_name, 0, 0, 0, "", ""));
                    }
                }
            }
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the reply stream on every path, including parse failures.
            if (is != null) {
                is.close();
            }
        }
    }
}
