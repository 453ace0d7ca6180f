/*
 * Shows the message thread with one contact, sends new messages to it, and can open that contact's
 * profile. Each network action runs as a DownloadPageTask. Its background step POSTs a form
 * carrying the stored session to one endpoint and parses the XML reply into the activity's
 * parallel slot arrays and Xml* strings. Its onPostExecute then reads those shared fields on the
 * UI thread. There it stores the new-posts count, rebuilds the list from flagged slots, opens the
 * profile screen after a users request, and reloads the thread after any reply that carries a
 * message. The contact id, user id, avatar url and title arrive as intent extras.
 */
package velrelin.ru.mydating_c53;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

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

public class ChatviewActivity extends AppCompatActivity {

    Intent intent_site;
    ListView listView_chatview;
    /**
     * Header values taken from the first item of a reply. An empty string means the element was
     * absent or, for XmlPosts and XmlMessage, already consumed by onPostExecute.
     */
    String XmlMessage = "", XmlStatus = "", XmlPosts = "", XmlPosts_new = "", XmlSession = "";
    /**
     * Slot arrays indexed by post position: num[j] becomes 1 once slot j has received an id, and
     * only flagged slots are listed. The single-element arrays are for the profile of a users
     * reply, which always writes slot 0.
     */
    int contact_id = 0, user_user_id = 0, num[] = new int [1000],
            ids[] = new int[1000], gift_ids[] = new int [1000],
            premiums[] = new int[1], premiums_hidden[] = new int[1];
    /**
     * Text fields for the same slots. The 1000-entry arrays belong to posts; the single-entry ones
     * make up the profile handed to UserviewActivity.
     */
    String[] user_names = new String [1000], contents = new String [1000],
            gift_urls = new String [1000], titles = new String[1], names = new String[1],
            city_names = new String[1], ages = new String[1], infos = new String[1],
            greeting = new String[1], greetinglenta = new String[1],
            gifts = new String[1], gifts_url = new String[1], image_s_urls = new String[1],
            image_m_urls = new String[1], image_b_urls = new String[1],
            image_b_names = new String[1], posts = new String[1],
            date_vizits = new String[1];
    /**
     * Set to 1 while a profile request is pending. It is reset after the profile screen is
     * started; how a reply is parsed and handled follows its own request URL.
     */
    int user_view = 0;

    /**
     * Replaced by a new adapter each time a reply carries posts.
     */
    ChatviewListAdapter ChatviewListAdapter;
    /**
     * Chatview rows in slot order, cleared and refilled by onPostExecute.
     */
    ArrayList<Chatview> items = new ArrayList<>();
    ImageView imageView_chatview_image_s;
    TextView textView_chatview_user_title;
    EditText editText_chatview_msg;
    /**
     * session comes from preferences and is sent with every request; the other three come from the
     * launching intent.
     */
    String session, user_image_s_url, user_title, user_city_name;
    SharedPreferences mSettings;
    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;
    Resources res;
    Button button_chatview_chats;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    TextView textView_chatview_chats;
    ScrollView scrollView_chatview_chats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatview);

        setTitle(R.string.app_name);

        res=getResources();
        if(res.getInteger(R.integer.google_analytics_flag) == 1) {
            //GoogleAnalitics
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }

        // Preferences hold the session token and the last new-posts count shown on the chats
        // button; a missing session is sent as an empty string.
        mSettings = getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE);
        session = mSettings.getString("session", "");
        XmlPosts_new = mSettings.getString("posts_new", "");

        button_chatview_chats = (Button) findViewById (R.id.button_chatview_chats);
        // The cached count shows until a reply replaces it.
        if(!XmlPosts_new.equals("")) {button_chatview_chats.setText(XmlPosts_new);}

        Intent intent = getIntent();
        // Both ids default to 0 when the extra is missing; contact_id selects the thread and
        // user_user_id selects the profile.
        contact_id = intent.getIntExtra("contact_id", 0);
        user_user_id = intent.getIntExtra("user_user_id", 0);
        // user_image_s_url must be non-null, because it is compared with equals below; an empty
        // string skips the avatar load.
        user_image_s_url = intent.getStringExtra("user_image_s_url");
        user_title = intent.getStringExtra("user_title");
        user_city_name = intent.getStringExtra("user_city_name");

        myConnMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Connectivity is sampled here for the first load. userview and send sample it again, and
        // the reload after sending checks the state send saw.
        networkinfo = myConnMgr.getActiveNetworkInfo();

        imageView_chatview_image_s = (ImageView) findViewById (R.id.imageView_chatview_image_s);
        textView_chatview_user_title = (TextView) findViewById(R.id.textView_users_title);
        editText_chatview_msg = (EditText) findViewById (R.id.editText_chatview_msg);

        textView_chatview_user_title.setText(user_title);

        // Loads the thread once at start; with no connection only a toast appears and the list
        // stays empty.
        if(networkinfo != null && networkinfo.isConnected()) {
            // A GlobalVars.test value of 1 selects the test endpoints; every request in this class
            // makes the same choice.
            if(GlobalVars.test == 1) {
                new DownloadPageTask().execute("https://beta.api-host.example/api/dating/contact/posts");
            } else {
                new DownloadPageTask().execute("https://api-host.example/api/dating/contact/posts");
            }
        } else {
            Toast.makeText(this, res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }

        if(!user_image_s_url.equals("")) {
            // Picasso loads the avatar asynchronously and shows the placeholder both while loading
            // and on error.
            Picasso.with(this).load(user_image_s_url).placeholder(R.mipmap.nophoto2).error(R.mipmap.nophoto2).into(imageView_chatview_image_s);
        }

        Ads.showBanner(this);
    }

    /**
     * Requests the contact's profile. When the task ends, onPostExecute starts UserviewActivity
     * for any users request, even one whose download failed.
     */
    public void userview(View v) {
        user_view = 1;
        networkinfo = myConnMgr.getActiveNetworkInfo();

        if(networkinfo != null && networkinfo.isConnected()) {
            if(GlobalVars.test == 1) {
                new DownloadPageTask().execute("https://beta.api-host.example/api/dating/users");
            } else {
                new DownloadPageTask().execute("https://api-host.example/api/dating/users");
            }
        } else {
            Toast.makeText(this, res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_users, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The lenta and getup items both open VipActivity and consume the event.
        if (id == R.id.action_lenta) {
            intent_site = new Intent(this, VipActivity.class);
            startActivity(intent_site);
            return true;
        }

        if (id == R.id.action_getup) {
            intent_site = new Intent(this, VipActivity.class);
            startActivity(intent_site);
            return true;
        }

        if (id == R.id.action_users) {
            intent_site = new Intent(this, UsersActivity.class);
            startActivity(intent_site);
            return true;
        }

        if (id == R.id.action_filter) {
            intent_site = new Intent(this, UsersSettingActivity.class);
            startActivity(intent_site);
            return true;
        }

        // The branches from here on do not return, so after starting a screen the item also goes
        // to the superclass handler, whose result is returned.
        if (id == R.id.action_notice) {
            intent_site = new Intent(this, NoticesActivity.class);
            startActivity(intent_site);
        }

        if (id == R.id.action_settings) {
            intent_site = new Intent(this, ProfileActivity.class);
            startActivity(intent_site);
        }

        if (id == R.id.action_vip) {
            intent_site = new Intent(this, VipActivity.class);
            startActivity(intent_site);
        }

        if (id == R.id.action_support) {
            intent_site = new Intent(this, SupportActivity.class);
            startActivity(intent_site);
        }

        if (id == R.id.action_menusettings) {
            intent_site = new Intent(this, MenuSettingsActivity.class);
            startActivity(intent_site);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the input text to the contact. The field is cleared and the thread reloaded only when
     * the reply carries a message element.
     */
    public void send(View v) {
        networkinfo = myConnMgr.getActiveNetworkInfo();
        if(networkinfo != null && networkinfo.isConnected()) {
            if(GlobalVars.test == 1) {
                new DownloadPageTask().execute("https://beta.api-host.example/api/dating/contacts/send");
            } else {
                new DownloadPageTask().execute("https://api-host.example/api/dating/contacts/send");
            }
        } else {
            Toast.makeText(this, res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the user list sorted by date_add; users_active below sorts by date_vizit instead.
     */
    public void users_new(View v) {
        intent_site = new Intent(this, UsersActivity.class);
        intent_site.putExtra("sort", "date_add");
        startActivity(intent_site);
    }

    public void users_active(View v) {
        intent_site = new Intent(this, UsersActivity.class);
        intent_site.putExtra("sort", "date_vizit");
        startActivity(intent_site);
    }

    public void chats(View v) {
        intent_site = new Intent(this, ChatsActivity.class);
        startActivity(intent_site);
    }

    /**
     * The premium and lenta extras are the int 1, not booleans.
     */
    public void vip(View v) {
        intent_site = new Intent(this, UsersActivity.class);
        intent_site.putExtra("premium", 1);
        startActivity(intent_site);
    }

    public void lenta(View v) {
        intent_site = new Intent(this, UsersActivity.class);
        intent_site.putExtra("lenta", 1);
        startActivity(intent_site);
    }

    public void users(View v) {
        intent_site = new Intent(this, UsersActivity.class);
        startActivity(intent_site);
    }

    /**
     * Insert emoticons (always the launcher icon; smiles_id is not used)
     */
    private void insertSmiles(SpannableString text, int pos_start, int pos_length, int smiles_id) {
        ImageSpan is = new ImageSpan(this, R.mipmap.ic_launcher, ImageSpan.ALIGN_BASELINE);
        // The span covers pos_length characters from pos_start; the only caller passes 0 and 1,
        // which covers the leading dot of its text.
        text.setSpan(is, pos_start, pos_start + pos_length, 256);
    }

    /**
     * Download one url
     * @param myurl
     * @throws IOException
     */
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        // Sends one POST and parses the XML reply into the activity fields. The first //item
        // carries status, message, posts, posts_new and session. Each later item is one post, or
        // the profile for a users request.
        InputStream is = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 100000 ms, so a stalled server can hold the task for up to 100
            // seconds in each phase.
            conn.setReadTimeout(100000 /* milliseconds */);
            conn.setConnectTimeout(100000 /* milliseconds */);
            conn.setRequestMethod("POST");

            // The form body starts with a leading '&', as in &xml=1&gzip=1&session=...; every
            // value after the two flags is URL-encoded as UTF-8.
            String dataurl = "";
            dataurl += "&" + "xml" + "=" + 1;
            dataurl += "&" + "gzip" + "=" + 1;
            dataurl += "&" + "session" + "=" + URLEncoder.encode(session, "UTF-8");
            dataurl += "&" + "lang" + "=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");
            // String.valueOf on a Class yields "class " plus the full name, e.g. "class
            // velrelin.ru.mydating_c53.ChatviewActivity".
            dataurl += "&" + "activity" + "=" + URLEncoder.encode(String.valueOf(this.getClass()), "UTF-8");
            dataurl += "&" + "app" + "=" + URLEncoder.encode(getApplicationContext().getPackageName(), "UTF-8");

            // The endpoint picks the extra fields. The thread request sends contact_id and the
            // profile request sends user_id. Any other URL, which here is only the send endpoint,
            // adds contact_id plus the input text as content.
            if (myurl.contains("contact/posts")) {
                dataurl += "&" + "contact_id" + "=" + URLEncoder.encode(String.valueOf(contact_id), "UTF-8");
            } else if(myurl.contains("dating/users")) {
                dataurl += "&" + "user_id" + "=" + URLEncoder.encode(String.valueOf(user_user_id), "UTF-8");
                Log.d("user_id", user_user_id + "");
            } else {
                dataurl += "&" + "contact_id" + "=" + URLEncoder.encode(String.valueOf(contact_id), "UTF-8");
                dataurl += "&" + "content" + "=" + URLEncoder.encode(String.valueOf(editText_chatview_msg.getText()), "UTF-8");
            }

            // the request body carries the session, so only the url is logged
            Log.d("url", myurl);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches (false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Writing the body sends the POST; the writer is closed before the status is read.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(dataurl);
            wr.flush();
            wr.close();

            int response = conn.getResponseCode();
            // Only a 200 reply is parsed; for any other status the task still reaches
            // onPostExecute with the fields unchanged.
            if(response == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");
                is = conn.getInputStream();

                InputSource is_xml = new InputSource(is);

                XPath xpath = XPathFactory.newInstance().newXPath();
                String expression = "//item";

                // Evaluating the expression parses the whole stream and returns every item element
                // in document order, at any depth.
                NodeList nodes = (NodeList) xpath.evaluate(expression, is_xml, XPathConstants.NODESET);
                // These are cleared only on HTTP 200. On any other status the previous values
                // remain; onPostExecute clears XmlPosts and XmlMessage once it has used them.
                // XmlPosts_new and XmlSession are never cleared, so they keep the last value
                // received.
                XmlStatus = "";
                XmlMessage = "";
                XmlPosts = "";

                // An empty node set leaves the slot arrays as they were, although the three header
                // strings are already cleared.
                if (!(nodes == null) && nodes.getLength() > 0) {

                    Log.d("My", "obr");

                    for (int i = 0, len = nodes.getLength(); i < len; i++) {
                        Node node = nodes.item(i);

                        //Status
                        if (i == 0) {
                            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {

                                if ("status".equals(child.getNodeName())) {
                                    XmlStatus = child.getTextContent();
                                }

                                if ("message".equals(child.getNodeName())) {
                                    XmlMessage = child.getTextContent();
                                }

                                if ("posts".equals(child.getNodeName())) {
                                    XmlPosts = child.getTextContent();
                                }

                                if ("posts_new".equals(child.getNodeName())) {
                                    XmlPosts_new = child.getTextContent();
                                }

                                if ("session".equals(child.getNodeName())) {
                                    XmlSession = child.getTextContent();
                                }
                            }

                        //User
                        } else {
                            // Posts start at the second item, so item i fills slot i-1. A profile
                            // request writes every item to slot 0.
                            int j = i - 1;
                            if(myurl.contains("dating/users")) {j = 0;}
                            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                                // An id sets num[j], which is what makes the slot appear in the
                                // list; an item with no id stays hidden. For a header plus three
                                // posts, items 1, 2 and 3 fill slots 0, 1 and 2. parseInt throws
                                // on non-numeric text and ends the parse, and onPostExecute then
                                // runs with the slots filled so far.
                                if ("id".equals(child.getNodeName())) {
                                    num[j] = 1;
                                    ids[j] = Integer.parseInt(child.getTextContent());
                                }

                                if ("user_name".equals(child.getNodeName())) {
                                    user_names[j] = child.getTextContent();
                                }

                                if ("content".equals(child.getNodeName())) {
                                    contents[j] = child.getTextContent();
                                }

                                if ("gift_id".equals(child.getNodeName())) {
                                    gift_ids[j] = Integer.parseInt(child.getTextContent());
                                }

                                if ("gift_url".equals(child.getNodeName())) {
                                    gift_urls[j] = child.getTextContent();
                                }

                                if ("id".equals(child.getNodeName())) {
                                    ids[j] = Integer.parseInt(child.getTextContent());
                                }

                                if ("title".equals(child.getNodeName())) {
                                    titles[j] = child.getTextContent();
                                }

                                if ("name".equals(child.getNodeName())) {
                                    names[j] = child.getTextContent();
                                }

                                if ("city_name".equals(child.getNodeName())) {
                                    city_names[j] = child.getTextContent();
                                }

                                if ("content".equals(child.getNodeName())) {
                                    contents[j] = child.getTextContent();
                                }

                                if ("age".equals(child.getNodeName())) {
                                    ages[j] = child.getTextContent();
                                }

                                if ("info".equals(child.getNodeName())) {
                                    infos[j] = child.getTextContent();
                                }

                                if ("greeting".equals(child.getNodeName())) {
                                    greeting[j] = child.getTextContent();
                                }

                                if ("greetinglenta".equals(child.getNodeName())) {
                                    greetinglenta[j] = child.getTextContent();
                                }

                                if ("gifts".equals(child.getNodeName())) {
                                    gifts[j] = child.getTextContent();
                                }

                                if ("gifts_url".equals(child.getNodeName())) {
                                    gifts_url[j] = child.getTextContent();
                                }

                                if ("image_s_url".equals(child.getNodeName())) {
                                    image_s_urls[j] = child.getTextContent();
                                }

                                if ("image_m_url".equals(child.getNodeName())) {
                                    image_m_urls[j] = child.getTextContent();
                                }

                                if ("image_b_url".equals(child.getNodeName())) {
                                    image_b_urls[j] = child.getTextContent();
                                }

                                if ("image_b_names".equals(child.getNodeName())) {
                                    image_b_names[j] = child.getTextContent();
                                }

                                if ("premium".equals(child.getNodeName())) {
                                    premiums[j] = Integer.parseInt(child.getTextContent());
                                }

                                if ("premium_hidden".equals(child.getNodeName())) {
                                    premiums_hidden[j] = Integer.parseInt(child.getTextContent());
                                }

                                if ("posts".equals(child.getNodeName())) {
                                    posts[j] = child.getTextContent();
                                }

                                if ("date_vizit".equals(child.getNodeName())) {
                                    date_vizits[j] = child.getTextContent();
                                }
                            }
                        }
                    }
                }
            } else {
                String response_code = conn.getResponseMessage() + " . Error Code : " + response;
            }

            conn.disconnect();
        } catch (IOException e) {
            // IOExceptions are printed and swallowed here, and finally still closes the reply
            // stream; XPath errors pass up to doInBackground.
            e.printStackTrace();
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    //AsyncTask
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {
        // The request this task sends; its reply is handled by what was asked, not by user_view.
        String myurl = "";

        /**
         * Runs on a worker thread and returns null; results travel only through the activity
         * fields, so onPostExecute ignores its argument.
         */
        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            // Kept for onPostExecute, which runs later on the UI thread and must know which
            // request this was.
            myurl = urls[0];

            try {
                downloadOneUrl(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {

            // XmlSession stays empty until some reply has carried a session element. So a failed
            // first request, or a reply with no session, opens MainActivity with mainpage set to
            // 1, and the rest of this method still runs.
            if(XmlSession.equals("")) {
                intent_site = new Intent(ChatviewActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            }

            // XmlPosts_new starts from the stored value and is never cleared, so a reply without
            // posts_new leaves both the button and the preference unchanged.
            button_chatview_chats.setText(XmlPosts_new);
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString("posts_new", XmlPosts_new);
            editor.apply();

            // Sends the slot arrays to the profile screen; slot 0 of each holds the profile,
            // including slot 0 of the 1000-entry ids array.
            if(myurl.contains("dating/users")) {
                intent_site = new Intent(getApplicationContext(), UserviewActivity.class);
                intent_site.putExtra("user_user_ids", ids);
                intent_site.putExtra("user_image_m_urls", image_m_urls);
                intent_site.putExtra("user_titles", titles);
                intent_site.putExtra("user_city_names", city_names);
                intent_site.putExtra("user_infos", infos);
                intent_site.putExtra("user_premiums", premiums);
                intent_site.putExtra("user_gifts", gifts);
                intent_site.putExtra("user_gifts_url", gifts_url);
                intent_site.putExtra("user_image_b_names", image_b_names);
                startActivity(intent_site);
                user_view = 0;
            }

            // Only a reply that set posts rebuilds the list; clearing the value right away keeps
            // it from triggering again.
            if(!XmlPosts.equals("")) {

                XmlPosts = "";

                for (int i = 0; i < ids.length; i++) {
                    if (num[i] == 1 && gift_ids[i] > 0) {
                        SpannableString text = new SpannableString(".<br>" + contents[i]);
                        insertSmiles(text, 0, 1, gift_ids[i]);
                    }

                }

                // The rows are rebuilt from scratch in slot order. For example, flagged slots 0, 1
                // and 2 give three rows, each built with its slot index as the second argument.
                items.clear();

                for (int i = 0; i < ids.length; i++) {

                    if (num[i] == 1) {
                        items.add(new Chatview(ids[i], i, user_names[i], contents[i], gift_urls[i]));
                    }
                }

                // создаем адаптер
                ChatviewListAdapter = new ChatviewListAdapter(ChatviewActivity.this, items);

                // A fresh adapter replaces the previous one on each rebuild.
                listView_chatview = (ListView) findViewById (R.id.listView_chatview);
                listView_chatview.setAdapter(ChatviewListAdapter);
            }

            // A reply with a message, from any endpoint, clears the input, toasts the text and
            // reloads the thread.
            if(!XmlMessage.equals("")) {
                editText_chatview_msg.setText("");
                Toast.makeText(ChatviewActivity.this, XmlMessage, Toast.LENGTH_SHORT).show();
                // Cleared after use, so a failed reload does not toast and reload again.
                XmlMessage = "";

                if(networkinfo != null && networkinfo.isConnected()) {
                    if(GlobalVars.test == 1) {
                        new DownloadPageTask().execute("https://beta.api-host.example/api/dating/contact/posts");
                    } else {
                        new DownloadPageTask().execute("https://api-host.example/api/dating/contact/posts");
                    }
                } else {
                    Toast.makeText(ChatviewActivity.this, res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
