/*
 * Shows a paged list of dating profiles fetched from the server API, with a banner row on top that
 * leads to VipActivity. onCreate reads the list mode and filters from the intent and shared
 * preferences, then starts a DownloadPageTask. Its background step POSTs the query and parses the
 * XML reply into parallel field arrays. onPostExecute then either returns to MainActivity when no
 * session has come back, or calls users_list to rebuild the adapter's list from those arrays.
 * Scrolling to the end raises Page and downloads the next page, and the loading flag keeps at most
 * one page request pending. After the first good reply, a one-time round fetches a GCM token and
 * repeats the page request so the token reaches the server.
 */
package velrelin.ru.mydating_c53;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.iid.InstanceID;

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
 * All page state lives in fields shared by the UI thread, the AsyncTask background step and the
 * token thread. The main arrays are parallel and indexed by slot, and num marks the slots that
 * hold a parsed user.
 */
public class UsersActivity extends AppCompatActivity {
    Intent intent_site;
    String XmlTitle;
    String XmlNext;
    Button button_users_chats;
    String XmlPosts_new = "";
    ListView listView_users_lenta;
    LinearLayout ll_users_lenta;
    String XmlSession = "";
    /**
     * Read from the gcm_token_flag header element; a value of 0 lets users_list start the token
     * round once a session is known.
     */
    int XmlGcmtokenflag = 0;
    /**
     * Header sum, passed on as count_users when a profile is opened.
     */
    int XmlSum;
    int XmlSum_lenta;
    ListView listView_users;
    TextView textView_users_title;
    Resources res;
    SharedPreferences mSettings;
    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;
    /**
     * Last slot filled in the main arrays. It starts at -1 so the first user of the first reply
     * lands in slot 0, and it keeps growing across pages so later pages append after earlier ones.
     */
    int i2 = -1;
    /**
     * Value of i2 just before the latest page was requested, so the token round can rewind i2 and
     * refill that page's slots; it stays -1 while page one is the latest.
     */
    int i2_old = -1;
    /**
     * Page number sent as p; it starts at 1 and only the scroll listener raises it.
     */
    int Page = 1;
    String session;
    int premium = 0;
    int lenta = 0;
    String gcm_token = "";
    String sort = "";
    /**
     * Token round state: 0 not started, 1 repeat request pending, 2 done.
     */
    int get_token = 0;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Each instance handles one request. Network work and XML parsing run off the UI thread, and
     * results reach onPostExecute only through the activity's fields, since doInBackground returns
     * null.
     */
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {
        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            try {
                // Any exception not caught inside downloadOneUrl, such as a number format error or
                // an index past an array's end, stops parsing here. Fields written before it keep
                // their values, and onPostExecute still runs.
                downloadOneUrl(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // XmlSession is written only by a reply header, so an empty value means no reply so
            // far carried a session, for example when the first request got a non-200 code. The
            // user is then sent to MainActivity with mainpage 1.
            if (XmlSession.equals("")) {
                Log.d("session=", "="+XmlTitle);
                intent_site = new Intent(UsersActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            } else {
                users_list();
                // The scroll trigger reopens only after the reply has been applied, so the
                // end-of-list check cannot start a second page request while one is pending.
                loading = true;
            }
        }
    }
    /**
     * Search filters from preferences, sent as sex_id, photo, age1 and age2.
     */
    int search_sex_id;
    int search_photo;
    int search_age1;
    int search_age2;
    public void onRefresh() {
    }

    /**
     * Photo feed arrays are indexed from 0 again in each reply, so they hold only the latest
     * reply's flagged items; the arrays in this first group have 30 slots.
     */
    int[] num_lenta = new int[30];
    int[] ids_lenta = new int[30];
    String[] titles_lenta = new String[30];
    String[] names_lenta = new String[30];
    String[] contents_lenta = new String[30];
    String[] ages_lenta = new String[30];
    String[] city_names_lenta = new String[30];
    String[] image_s_urls_lenta = new String[30];
    String[] image_m_urls_lenta = new String[30];
    String[] image_b_urls_lenta = new String[30];
    String[] infos_lenta = new String[30];
    String[] gifts_lenta = new String[1000];
    String[] premiums_lenta = new String[1000];
    String[] date_vizits_lenta = new String[1000];
    String[] posts_lenta = new String[1000];
    String[] greeting_lenta = new String[1000];

    /**
     * Each main array has 1000 slots. num[i] becomes 1 once slot i is filled, and filled slots run
     * without gaps from 0 to i2.
     */
    int[] num = new int[1000];
    int[] ids = new int[1000];
    String[] titles = new String[1000];
    String[] names = new String[1000];
    String[] contents = new String[1000];
    String[] ages = new String[1000];
    String[] city_names = new String[1000];
    String[] image_s_urls = new String[1000];
    String[] image_m_urls = new String[1000];
    String[] image_b_urls = new String[1000];
    String[] image_b_names = new String[1000];
    String[] infos = new String[1000];
    String[] gifts = new String[1000];
    String[] gifts_url = new String[1000];
    /**
     * premiums and premiums_hidden are parsed to ints and passed into User; the other fields stay
     * as the text received.
     */
    int[] premiums = new int[1000];
    int[] premiums_hidden = new int[1000];
    String[] date_vizits = new String[1000];
    String[] posts = new String[1000];
    String[] greeting = new String[1000];
    String[] greetinglenta = new String[1000];

    int yesphoto;
    /**
     * Backs UsersListAdapter and is rebuilt in full by users_list after each applied reply.
     */
    ArrayList<User> users = new ArrayList<User>();
    ArrayList<User> users_lenta = new ArrayList<User>();
    UsersListAdapter UsersListAdapter;
    UsersListLentaAdapter UsersListAdapter_lenta;
    /**
     * Reads the list mode and filters, starts the first page request when connected, and creates
     * the adapter; users_list attaches the adapter to the ListView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);
        setTitle(R.string.app_name);

        res = getResources();
        if (res.getInteger(R.integer.google_analytics_flag)==1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();

            application.getDefaultTracker().setScreenName("");
        }
        myConnMgr  = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // This connectivity snapshot serves the first page. The paging scroll takes a fresh one
        // before each request, and the token path reads the latest of them.
        networkinfo = myConnMgr.getActiveNetworkInfo();

        textView_users_title = (TextView)findViewById(R.id.textView_users_title);

        Intent intent = getIntent();
        lenta = intent.getIntExtra("lenta", 0);
        premium = intent.getIntExtra("premium", 0);

        // A missing sort extra falls back to date_add, the same value users_new passes.
        sort = intent.getStringExtra("sort");
        if (sort==null) {
            sort = "date_add";
        }
        // A missing key gives an empty session or 0 for each filter, and these values are sent in
        // the request body as they are.
        mSettings = getSharedPreferences("APP_PREFERENCES", MODE_PRIVATE);
        session = mSettings.getString("session", "");
        XmlPosts_new = mSettings.getString("posts_new", "");
        search_sex_id = mSettings.getInt("search_sex_id", 0);
        search_photo = mSettings.getInt("search_photo", 0);
        search_age1 = mSettings.getInt("search_age1", 0);
        search_age2 = mSettings.getInt("search_age2", 0);

        button_users_chats = (Button)findViewById(R.id.button_users_chats);
        // The layout's own text stays until a stored count exists.
        if (!XmlPosts_new.equals("")) {
            button_users_chats.setText(XmlPosts_new);
        }

        textView_users_title = (TextView)findViewById(R.id.textView_users_title);
        // With no connection no request starts, so the list stays empty and nothing redirects to
        // MainActivity.
        if (networkinfo != null && networkinfo.isConnected()) {
                // GlobalVars.test selects the beta host; every request in this class makes the
                // same choice.
                if (GlobalVars.test==1) {
                    new DownloadPageTask().execute("https://beta.api-host.example/api/dating/users");
                } else {
                    new DownloadPageTask().execute("https://api-host.example/api/dating/users");
                }
        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
        // The adapter wraps users before any reply arrives; users_list attaches it to the ListView
        // on page one.
        UsersListAdapter = new UsersListAdapter(this, users);
        listView_users = (ListView) findViewById(R.id.listView_users);

        if (premium == 1) {
        }
        Ads.showBanner(this);

    }
    /**
     * Runs on the UI thread from onPostExecute after every reply. It copies the header values into
     * the views and preferences, rebuilds users from the arrays, wires the ListView on page one
     * and only notifies the adapter on later pages, then may start the token round.
     */
    public void users_list() {
        // The list is only rebuilt while get_token is not 1: the reply that comes while the token
        // round runs is skipped once, and get_token then stays 2.
        if (get_token != 1) {
            textView_users_title.setText(XmlTitle);
            button_users_chats.setText(XmlPosts_new);
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString("posts_new",XmlPosts_new);
            editor.apply();

            // The list is refilled from slot 0 each time, and earlier pages stay listed because
            // their slots keep num set.
            users.clear();

            String turl;
            // Row 0 is always a banner with id -1, so each row position is one more than its array
            // slot.
            if (lenta == 1) {
                turl = "http://api-host.example/images/get_lenta.png";
                users.add(new User(res.getString(R.string.Popast_v_fotolenta), true, -1, -1, turl, turl, "", "", 0, 0, 1, "", ""));
            } else {
                turl = "http://api-host.example/images/get_vip.png";
                users.add(new User(res.getString(R.string.Get_vip), true, -1, -1, turl, turl, "", "", 0, 0, 0, "", ""));
            }
            // All 1000 slots are scanned in order, and filled slots are contiguous, so row n+1
            // shows slot n. Example: after two replies have filled slots 0 to 39, rows 1 to 40
            // show them.
            for (int i = 0; i < ids.length; i++) {
                if (num[i] == 1) {
                    users.add(new User(titles[i], true, ids[i], i, image_s_urls[i], image_m_urls[i], posts[i], city_names[i], premiums[i], premiums_hidden[i], lenta, greeting[i], greetinglenta[i]));
                }
            }

            // Listeners are attached once, on the first page; later pages only need the adapter
            // told that users changed.
            if (Page>1) {
                UsersListAdapter.notifyDataSetChanged();
            } else {
            listView_users.setAdapter(UsersListAdapter);
            listView_users.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                    public void onScrollStateChanged(AbsListView arg0, int arg1) {
                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if(visibleItemCount>0) {
                        // Fires when the last row is visible. onScroll repeats while the list sits
                        // at its end, so clearing loading blocks further requests until the next
                        // onPostExecute.
                        if ((firstVisibleItem + visibleItemCount == totalItemCount) && loading) {
                            loading = false;

                            Log.d("next", "next");
                            Page++;
                            // Saved before the request so the token round can rewind to the slot
                            // before this page.
                            i2_old = i2;

                            // Connectivity is checked again because the snapshot from onCreate may
                            // be stale.
                            networkinfo = myConnMgr.getActiveNetworkInfo();
                            if (networkinfo != null && networkinfo.isConnected()) {
                                if (GlobalVars.test==1) {
                                    new DownloadPageTask().execute("https://beta.api-host.example/api/dating/users");
                                } else {
                                    new DownloadPageTask().execute("https://api-host.example/api/dating/users");
                                }
                            } else {
                                // In this case loading stays false and Page stays raised, so later
                                // scrolls send no request.
                                Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
            // The banner row opens VipActivity. Any other row opens UserviewActivity for the slot
            // at position minus one; for example, tapping row 3 opens slot 2. The full arrays go
            // along, with num_users set to the tapped slot and count_users to the header sum.
            listView_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            // the first row is the VIP / photo feed banner
                            int pos = position - 1;
                            if (pos < 0 ) {
                                if (lenta == 1) {
                                    intent_site = new Intent(UsersActivity.this, VipActivity.class);
                                } else {
                                    intent_site = new Intent(UsersActivity.this, VipActivity.class);
                                }
                                startActivity(intent_site);
                            } else {
                                Log.d("Log", "pos" + pos);
                                intent_site = new Intent(UsersActivity.this, UserviewActivity.class);
                                intent_site.putExtra("search_user_id", ids[pos]);
                                intent_site.putExtra("user_user_id", ids[pos]);
                                intent_site.putExtra("user_image_m_url", image_m_urls[pos]);
                                intent_site.putExtra("user_title", titles[pos]);
                                intent_site.putExtra("user_city_name", city_names[pos]);
                                intent_site.putExtra("user_info", infos[pos]);
                                intent_site.putExtra("user_gift", gifts[pos]);
                                intent_site.putExtra("user_gift_url", gifts_url[pos]);

                                intent_site.putExtra("num_users", pos);
                                intent_site.putExtra("count_users", XmlSum);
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
                            }
                        }
                    }
            );
            }
        } else {
            // Marks the skipped reply. From here on get_token is 2, and each later reply rebuilds
            // the list.
            get_token = 2;
        }
        // Needs a session and a header flag of 0. get_token is 0 only before the first round, so
        // the round runs at most once per activity.
        if (XmlGcmtokenflag==0 && !XmlSession.equals("")&& get_token==0) {
            // Set here, on the UI thread that reads it, before the token request, so later calls
            // to users_list do not start a second fetch.
            get_token=1;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // getToken blocks on the network, so it runs on this separate thread.
                    InstanceID instanceID = InstanceID.getInstance(UsersActivity.this);
                    try {
                        gcm_token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                                "GCM", null);
                    } catch (IOException e) {
                        // On failure gcm_token stays empty, and the repeat request is sent without
                        // it.
                        e.printStackTrace();
                    }
                    Log.d("token:", gcm_token.equals("") ? "empty" : "received");
                    // The same page is requested again so that downloadOneUrl can now add
                    // gcm_token to the body. Its rows go back into the slots that page took.
                    i2 = i2_old;
                    // Uses the latest stored connectivity snapshot rather than a fresh one.
                    if (networkinfo != null && networkinfo.isConnected()) {
                        if (GlobalVars.test==1) {
                            new DownloadPageTask().execute("https://beta.api-host.example/api/dating/users");
                        } else {
                            new DownloadPageTask().execute("https://api-host.example/api/dating/users");
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    }
                }
            }).start();
        }
    }

    /**
     * True when no page request is pending. Only the scroll listener clears it, and only
     * onPostExecute sets it.
     */
    private boolean loading = true;
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotal = 0;

    /**
     * These handlers each start a new UsersActivity on top of this one with different extras: sort
     * date_add, sort date_vizit, the photo feed flag, or none, which gives the defaults.
     */
    public void users_new(View view) {
        intent_site = new Intent(this, UsersActivity.class);
        intent_site.putExtra("sort", "date_add");
        startActivity(intent_site);
    }
    public void users_active(View view) {
        intent_site = new Intent(this, UsersActivity.class);
        intent_site.putExtra("sort", "date_vizit");
        startActivity(intent_site);
    }
    public void chats(View view) {
        intent_site = new Intent(this, ChatsActivity.class);
        startActivity(intent_site);
    }
    public void lenta(View view) {
        intent_site = new Intent(this, UsersActivity.class);
        intent_site.putExtra("lenta", 1);
        startActivity(intent_site);
    }
    public void users(View view) {
        intent_site = new Intent(this, UsersActivity.class);
        startActivity(intent_site);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_users, menu);
        return true;
    }

    /**
     * The first four matched items return true. The others start their activity and then still
     * return the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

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
        if (id == R.id.action_menusettings) {
            intent_site = new Intent(this, MenuSettingsActivity.class);
            startActivity(intent_site);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends one POST with the query as a form body and parses the XML reply into the activity's
     * fields. It runs on the DownloadPageTask background thread and returns nothing; the caller
     * reads the header fields and item arrays afterwards.
     */
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        InputStream inputstream = null;
        try {

            URL url = new URL(myurl);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            // Both timeouts are 100000 ms, which is 100 seconds.
            connection.setReadTimeout(100000);
            connection.setConnectTimeout(100000);
            connection.setRequestMethod("POST");

            // Every parameter starts with &, including the first, and Page is sent as p twice with
            // the same value.
            String dataurl = "";
            dataurl += "&xml=1";
            dataurl += "&gzip=1";
            dataurl += "&p=" + URLEncoder.encode(Page+"", "UTF-8");
            dataurl += "&session=" + URLEncoder.encode(session, "UTF-8");
            dataurl += "&country_id=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.country_id)), "UTF-8");
            dataurl += "&region_id=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.region_id)), "UTF-8");
            dataurl += "&city_id=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.city_id)), "UTF-8");
            dataurl += "&cat_id=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.cat_id)), "UTF-8");
            dataurl += "&sex_id=" + URLEncoder.encode(String.valueOf(search_sex_id), "UTF-8");
            dataurl += "&photo=" + URLEncoder.encode(String.valueOf(search_photo), "UTF-8");
            dataurl += "&age1=" + URLEncoder.encode(String.valueOf(search_age1), "UTF-8");
            dataurl += "&age2=" + URLEncoder.encode(String.valueOf(search_age2), "UTF-8");
            dataurl += "&limit=1";
            dataurl += "&sort=" + URLEncoder.encode(String.valueOf(sort), "UTF-8");
            dataurl += "&p=" + URLEncoder.encode(String.valueOf(Page), "UTF-8");
            dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");
            // gcm_token is empty until the token round fills it, so it appears only in the
            // repeated request and the requests after it.
            if (!gcm_token.equals("")) {
                dataurl += "&gcm_token=" + URLEncoder.encode(gcm_token, "UTF-8");
            }
            if (lenta == 1) {
                Log.d("premium","ok");
                dataurl += "&lenta=1";
            }
            if (premium == 1) dataurl += "&premium=1";
            Log.d("dataurl", "page=" + Page + " sort=" + sort);

            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

            connection.setRequestProperty("charset", "utf-8");
            connection.setUseCaches (false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // The body must be written before getResponseCode, which sends the request and waits
            // for the reply.
            OutputStreamWriter  wr = new OutputStreamWriter (connection.getOutputStream());
            wr.write(dataurl);
            wr.flush();

            int responseCode = connection.getResponseCode();

            // Any other status code skips parsing, so every field keeps the previous reply's
            // values.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");
                inputstream = connection.getInputStream();

                InputSource inputSrc = new InputSource(inputstream);
                XPathFactory xPathfactory = XPathFactory.newInstance();
                XPath xpath = xPathfactory.newXPath();

                // //item matches item elements anywhere in the document, in document order;
                // evaluate reads and parses the whole stream.
                String expression = "//item";
                NodeList nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);
                int i_lenta = 0;
                int i2_lenta = 0;
                int lenta_flag = 0;
                // A reply with no items changes nothing, and onPostExecute still runs on the old
                // fields.
                if(nodes != null && nodes.getLength() > 0){
                    Log.d("My","obr");
                    for (int i=0; i<nodes.getLength(); i++) {
                        Node node = nodes.item(i);
                        // the first item carries the page header, the rest are users
                        if (i==0) {
                            // Header children are matched by name, and absent ones keep their old
                            // values. Non-numeric text in sum, sum_lenta or gcm_token_flag throws
                            // out of the method.
                            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                                if ("title".equals(child.getNodeName())) {
                                    XmlTitle = child.getTextContent();
                                }
                                if ("next".equals(child.getNodeName())) {
                                    XmlNext = child.getTextContent();
                                }
                                if ("posts_new".equals(child.getNodeName())) {
                                    XmlPosts_new = child.getTextContent();
                                }
                                if ("sum".equals(child.getNodeName())) {
                                    XmlSum = Integer.parseInt(child.getTextContent());
                                }
                                if ("sum_lenta".equals(child.getNodeName())) {
                                    XmlSum_lenta = Integer.parseInt(child.getTextContent());
                                }
                                if ("gcm_token_flag".equals(child.getNodeName())) {
                                    XmlGcmtokenflag = Integer.parseInt(child.getTextContent());
                                }
                                if ("session".equals(child.getNodeName())) {
                                    XmlSession = child.getTextContent();
                                    Log.d("XmlSession", XmlSession.equals("") ? "empty" : "received");
                                }
                            }
                        } else {
                            // lenta_flag chooses both the target arrays and the slot, so it must
                            // come before the other children of an item. Children ahead of it go
                            // to the previous item's slot, and an item with no lenta_flag reuses
                            // the last flag and slot.
                            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                                if ("lenta_flag".equals(child.getNodeName())) {
                                    lenta_flag = Integer.parseInt(child.getTextContent());
                                    if (lenta_flag == 1) {
                                        // Example: items flagged 0, 1, 0 with i2 at -1 fill main
                                        // slots 0 and 1 and feed slot 0, leaving i2 at 1 and
                                        // i_lenta at 1.
                                        i_lenta++;
                                        i2_lenta = i_lenta-1;
                                        num_lenta[i2_lenta] = 1;
                                    } else {
                                        // i2 is a field, so it continues from the previous page
                                        // instead of restarting at 0.
                                        i2++;
                                        num[i2] = 1;
                                    }
                                }
                                if ("id".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        ids_lenta[i2_lenta] = Integer.parseInt(child.getTextContent());
                                    } else {
                                        ids[i2] = Integer.parseInt(child.getTextContent());
                                    }
                                }
                                if ("title".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        titles_lenta[i2_lenta] = child.getTextContent();
                                    } else {
                                        titles[i2] = child.getTextContent();
                                    }
                                }
                                if ("name".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        names_lenta[i2_lenta] = child.getTextContent();
                                    } else {
                                        names[i2] = child.getTextContent();
                                    }
                                }
                                if ("city_name".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        city_names_lenta[i2_lenta] = child.getTextContent();
                                    } else {
                                        city_names[i2] = child.getTextContent();
                                    }
                                }
                                if ("content".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        contents_lenta[i2_lenta] = child.getTextContent();
                                    } else {
                                        contents[i2] = child.getTextContent();
                                    }
                                }
                                if ("age".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        ages_lenta[i2_lenta] = child.getTextContent();
                                    } else {
                                        ages[i2] = child.getTextContent();
                                    }
                                }
                                if ("info".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        infos_lenta[i2_lenta] = child.getTextContent();
                                    } else {
                                        infos[i2] = child.getTextContent();
                                    }
                                }
                                if ("greeting".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        greeting_lenta[i2_lenta] = child.getTextContent();
                                    } else {
                                        greeting[i2] = child.getTextContent();
                                    }
                                }
                                // greetinglenta, gifts_url and image_b_names are kept only for
                                // main-list items.
                                if ("greetinglenta".equals(child.getNodeName())) {
                                    if (lenta_flag != 1) {
                                        greetinglenta[i2] = child.getTextContent();
                                    }
                                }

                                if ("gifts".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        gifts_lenta[i2_lenta] = child.getTextContent();
                                    } else {
                                        gifts[i2] = child.getTextContent();
                                    }
                                }
                                if ("gifts_url".equals(child.getNodeName())) {
                                    if (lenta_flag != 1) {
                                        gifts_url[i2] = child.getTextContent();
                                    }
                                }
                                if ("image_s_url".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        image_s_urls_lenta[i2_lenta] = child.getTextContent();
                                    } else {
                                        image_s_urls[i2] = child.getTextContent();
                                    }
                                }
                                if ("image_m_url".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        image_m_urls_lenta[i2_lenta] = child.getTextContent();
                                    } else {
                                        image_m_urls[i2] = child.getTextContent();
                                    }
                                }
                                if ("image_b_url".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        image_b_urls_lenta[i2_lenta] = child.getTextContent();
                                    } else {
                                        image_b_urls[i2] = child.getTextContent();
                                    }
                                }
                                if ("image_b_names".equals(child.getNodeName())) {
                                    if (lenta_flag != 1) {
                                        image_b_names[i2] = child.getTextContent();
                                    }
                                }
                                if ("premium".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        premiums_lenta[i2_lenta] = child.getTextContent();
                                    } else {
                                        // For main items, premium and premium_hidden are parsed as
                                        // integers, so non-numeric text throws.
                                        premiums[i2] = Integer.parseInt(child.getTextContent());
                                    }
                                }
                                if ("premium_hidden".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        premiums_lenta[i2_lenta] = child.getTextContent();
                                    } else {
                                        premiums_hidden[i2] = Integer.parseInt(child.getTextContent());
                                    }
                                }
                                if ("posts".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        posts_lenta[i2_lenta] = child.getTextContent();
                                    } else {
                                        posts[i2] = child.getTextContent();
                                    }
                                }
                                if ("date_vizit".equals(child.getNodeName())) {
                                    if (lenta_flag == 1) {
                                        date_vizits_lenta[i2_lenta] = child.getTextContent();
                                    } else {
                                        date_vizits[i2] = child.getTextContent();
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                String error = connection.getResponseMessage() + " . Error Code : " + responseCode;
            }
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether parsing finished or threw.
            if (inputstream != null) {
                inputstream.close();
            }
        }
    }
    /**
     * Back asks for confirmation first: Yes finishes this activity, and No only dismisses the
     * dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder quitDialog = new AlertDialog.Builder(
                this);
        quitDialog.setTitle(res.getString(R.string.Exit));

        quitDialog.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        quitDialog.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        quitDialog.show();
    }
}
