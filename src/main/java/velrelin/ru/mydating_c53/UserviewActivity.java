/*
 * Shows one dating profile at a time, taken from parallel arrays passed in the Intent and indexed
 * by num_users, and lets the user page through them, open photos, send a gift, complain, like or
 * send a message. Each server action starts a DownloadPageTask, which runs downloadOneUrl on a
 * background thread to POST form data carrying the stored session and the shown profile's id. The
 * first item of the XML reply is parsed into the XmlStatus, XmlMessage and XmlSession fields, and
 * onPostExecute reads those shared fields rather than a return value. onCreate must run first,
 * since it fills the arrays, res, myConnMgr and the views that every other method uses. When a
 * connection is up, a visit request is sent each time onCreate or next shows a profile.
 */
package velrelin.ru.mydating_c53;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

/**
 * Every per-profile array is read at num_users, and next() steps through indices 0 to
 * count_users-1, so each array needs at least count_users entries.
 */
public class UserviewActivity extends AppCompatActivity
{
    TextView textView_user_title;
    Button button_users_chats;
    EditText editText_userview_msg;
    TextView textView_user_info;
    TextView textView_user_gifts;
    ImageView imageView_userview_image;

    int user_user_id = 0;
    /**
     * Holds the complaint reason picked in complain(); downloadOneUrl sends it as content only for
     * the support URL and sends the message box text for all other URLs.
     */
    String content = "";

    /**
     * Index of the profile on screen, first taken from the Intent and then advanced by next(),
     * which wraps it back to 0.
     */
    int num_users = 0;
    String user_title;
    String user_city_name;
    String user_image_m_url;
    String[] user_titles;
    String[] user_infos;
    String[] user_image_m_urls;
    String[] user_gifts;
    String[] user_gifts_url;
    String[] user_image_b_names;
    int[] user_ids;
    int[] user_premiums;
    String[] user_city_names;
    /**
     * Profile count from the Intent that next() cycles over; if it is 0, num_users resets to 0 on
     * every step (0 becomes 1, then 1 >= 0 sends it back to 0).
     */
    int count_users = 0;

    Intent intent_site;
    LinearLayout ll_userview_gifts;
    Resources res;

    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;

    SharedPreferences mSettings;
    String session;
    /**
     * Chats button label cached in preferences; an empty value leaves the layout's own text in
     * place.
     */
    String XmlPosts_new="";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userview);

        setTitle(R.string.app_name);

        Ads.showBanner(this);

        res = getResources();

        // The tracker is touched only when the resource flag equals 1, so analytics can be
        // switched off through resources alone.
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }            // GoogleAnalytics

        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        // The session is sent with every request; if none was ever stored it is the empty string.
        session = mSettings.getString("session", "");
        XmlPosts_new = mSettings.getString("posts_new", "");

        button_users_chats = (Button) findViewById(R.id.button_users_chats);
        if (!XmlPosts_new.equals("")) { button_users_chats.setText(XmlPosts_new); }

        Intent intent = getIntent();

        num_users = intent.getIntExtra("num_users",0);
        user_ids = intent.getIntArrayExtra("user_user_ids");
        user_image_m_urls = intent.getStringArrayExtra("user_image_m_urls");
        user_titles = intent.getStringArrayExtra("user_titles");
        user_city_names = intent.getStringArrayExtra("user_city_names");
        user_infos = intent.getStringArrayExtra("user_infos");
        user_premiums = intent.getIntArrayExtra("user_premiums");
        user_gifts = intent.getStringArrayExtra("user_gifts");
        user_gifts_url = intent.getStringArrayExtra("user_gifts_url");
        user_image_b_names = intent.getStringArrayExtra("user_image_b_names");

        count_users = intent.getIntExtra("count_users",0);

        myConnMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Connectivity is checked here, and again by each button that sends a request.
        networkinfo = myConnMgr.getActiveNetworkInfo();

        editText_userview_msg = (EditText) findViewById(R.id.editText_userview_msg);

        textView_user_title = (TextView) findViewById(R.id.textView_users_title) ;
        Log.d("=", "=" + num_users);
        // There is no range check, so the Intent's num_users must be a valid index into every
        // array.
        Log.d("=", "=" + user_titles[num_users]);
        textView_user_title.setText(user_titles[num_users]) ;

        textView_user_info = (TextView) findViewById(R.id.textView_users_info) ;

        // A missing info text is stored back as "" so that Html.fromHtml always gets a string and
        // later visits to this profile skip the check.
        if(user_infos[num_users]==null) { user_infos[num_users]=""; }
        textView_user_info.setText(Html.fromHtml(user_infos[num_users])) ;

        // Links in the info text become clickable only when the premium value is exactly 1.
        if (user_premiums[num_users] == 1) {
            textView_user_info.setMovementMethod(LinkMovementMethod.getInstance());
        }       // подключаем поддержку ссылок для VIP

        imageView_userview_image = (ImageView) findViewById(R.id.imageView_userview_image);

        ll_userview_gifts = (LinearLayout) findViewById(R.id.ll_userview_gifts) ;

        // An empty gifts entry shows a "no gifts" label; otherwise the images come from
        // user_gifts_url, not from user_gifts.
        if (user_gifts[num_users].equals("")) {
            TextView textView_user_gifts = new TextView(getApplicationContext());
            textView_user_gifts.setText(res.getString(R.string.User_no_gifts));
            ll_userview_gifts.addView(textView_user_gifts);
        }
        else  {
            // Split drops trailing empty strings, and the empty check skips gaps, so "a,,b"
            // becomes "a,,b," and then ["a","","b"], loading a and b only.
            String user_gift_url = user_gifts_url[num_users] + ",";
            String[] gift_urls = user_gift_url.split(",");
            for (int j = 0; j < gift_urls.length; j++) {
                if (!gift_urls[j].equals("")) {
                    Log.d("gift_url", "=" + gift_urls[j]);
                    ImageView ImageView_gift_send = new ImageView(getApplicationContext()) ;
                    // LayoutParams take pixels, so each gift icon is 65 by 65 pixels whatever the
                    // screen density.
                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(65, 65);
                    ImageView_gift_send.setLayoutParams(lParams);
                    ll_userview_gifts.addView(ImageView_gift_send) ;

                    Picasso.with(this)
                            .load(gift_urls[j])
                            .into(ImageView_gift_send);
                }
            }
        }

        // With no image URL, onCreate keeps the layout's default image, while next() sets nophoto3
        // explicitly.
        if (!user_image_m_urls[num_users].equals("")) {
            Picasso.with(this)
                    .load(user_image_m_urls[num_users])
                    .placeholder(R.mipmap.nophoto2)
                    .error(R.mipmap.nophoto2)
                    .into(imageView_userview_image);
        }

        // Records a visit to the shown profile; the task captures its id when it is constructed.
        if (networkinfo != null && networkinfo.isConnected())
        {
            if (GlobalVars.test == 1)
            { new DownloadPageTask().execute("https://beta124.service.example/api/user/vizit"); }
            else
            { new DownloadPageTask().execute("https://service.example/api/user/vizit"); }
        }
        else { Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show(); }
    }

    private void insertSmiles(SpannableString text, int pos, int len, int id)
    {
        ImageSpan is = new ImageSpan(this, R.mipmap.ic_launcher, ImageSpan.ALIGN_BASELINE );
        text.setSpan( is, pos, pos+len, 256 );
    }       // вставка смайла

    /**
     * Builds a one-item action dialog; choosing item 0 opens the complaint list.
     */
    public void anket_menu(View v)
    {
        final String[] menus = new String[]{ res.getString(R.string.Complain) };

        AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
        aDialog.setTitle(res.getString(R.string.Actions));

        aDialog .setNeutralButton(res.getString(R.string.Back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        aDialog.setItems(menus, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item)
            {
                Log.d("Item", "" + item);
                if (item == 0) { complain(); }
            }
        });

        // The dialog is not cancelable, so it closes only through Back or a choice.
        aDialog.setCancelable(false);
        // The dialog built by create() is discarded; show() builds and shows its own.
        aDialog.create();
        aDialog.show();
    }       // меню пользователя в анкете

    /**
     * Lists the complaint reasons; choosing one sends it to the support URL about the current
     * profile.
     */
    public void complain()
    {
        final String[] menus_complain = new String[]{    res.getString(R.string.predl_intim_uslug),
                                                         res.getString(R.string.prosb_perevod_deneg),
                                                         res.getString(R.string.reklama_spam),
                                                         res.getString(R.string.Nekorrect_imya),
                                                         res.getString(R.string.Neprist_foto)};

        AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
        aDialog.setTitle(res.getString(R.string.Complain));

        aDialog .setNeutralButton(res.getString(R.string.Back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        aDialog.setItems(menus_complain, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item)
            {
                // The chosen text goes into the shared field that downloadOneUrl reads, and
                // connectivity is checked again at the moment of choosing.
                content = menus_complain[item];
                networkinfo = myConnMgr.getActiveNetworkInfo();

                if (networkinfo != null && networkinfo.isConnected())
                {
                    if (GlobalVars.test == 1)
                    { new DownloadPageTask().execute("https://beta124.service.example/api/support/send"); }
                    else
                    { new DownloadPageTask().execute("https://service.example/api/support/send"); }
                }
                else { Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show(); }
            }
        });

        aDialog.setCancelable(false);
        aDialog.create();
        aDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_users, menu);
        return true;
    }       // подключение основного меню

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The first chain returns true on a match. action_notice starts its activity but falls
        // through to super, as do the later ifs. action_lenta and action_getup both open
        // VipActivity.
        if(id == R.id.action_lenta) { intent_site = new Intent(this, VipActivity.class); startActivity(intent_site); return true; }
        else if(id == R.id.action_getup) { intent_site = new Intent(this, VipActivity.class); startActivity(intent_site); return true; }
        else if(id == R.id.action_users) { intent_site = new Intent(this, UsersActivity.class); startActivity(intent_site); return true; }
        else if(id == R.id.action_filter) { intent_site = new Intent(this, UsersSettingActivity.class); startActivity(intent_site); return true; }
        else if(id == R.id.action_notice) { intent_site = new Intent(this, NoticesActivity.class); startActivity(intent_site); }

        if (id == R.id.action_settings)
        { intent_site = new Intent(this, ProfileActivity.class); startActivity(intent_site); }

        if (id == R.id.action_vip) { intent_site = new Intent(this, VipActivity.class); startActivity(intent_site); }
        if (id == R.id.action_support) { intent_site = new Intent(this, SupportActivity.class); startActivity(intent_site); }

        if (id == R.id.action_menusettings)
        { intent_site = new Intent(this, MenuSettingsActivity.class); startActivity(intent_site); }

        return super.onOptionsItemSelected(item);
    }       // обработка основного меню

    /**
     * Turns the profile's comma-separated big image names into an array for PhotoviewActivity.
     */
    public void photoview(View v)
    {
        intent_site = new Intent(this, PhotoviewActivity.class);
        if (!user_image_b_names[num_users].equals("")) {
            // This rewrites the array entry, so each tap adds a trailing comma; split drops
            // trailing empties, so "x.jpg,," still gives ["x.jpg"]. An empty name is left alone
            // and gives [""].
            user_image_b_names[num_users] = user_image_b_names[num_users] + ",";
        }
        String[] arr = user_image_b_names[num_users].split(",");
        intent_site.putExtra("image_b_names", arr);
        startActivity(intent_site);
    }       // обработка кнопки в анкете

    /**
     * Moves to the next profile in the list, wrapping at the end, redraws every view for it and
     * records a visit.
     */
    public void next(View v)
    {
        // Clears the previous profile's gift views first, or they would pile up under the new
        // ones.
        ll_userview_gifts.removeAllViews();
        num_users++;
        // Wraps around; with count_users 3, index 2 becomes 3 and then 0.
        if (num_users >= count_users) { num_users = 0; }

        textView_user_title.setText(user_titles[num_users]);

        if (!user_image_m_urls[num_users].equals("")) {
            Picasso.with(this)
                    .load(user_image_m_urls[num_users])
                    .placeholder(R.mipmap.nophoto2)
                    .error(R.mipmap.nophoto2)
                    .into(imageView_userview_image);
        }
        else { imageView_userview_image.setImageResource(R.mipmap.nophoto3); }

        if(user_infos[num_users]==null) { user_infos[num_users]=""; }
        textView_user_info.setText(Html.fromHtml(user_infos[num_users]));

        if (user_premiums[num_users] == 1) {
            textView_user_info.setMovementMethod(LinkMovementMethod.getInstance());
        }       // подключаем поддержку ссылок для VIP

        // Same gift rules as in onCreate: an empty gifts entry shows the label, otherwise the
        // icons come from the URL list.
        if (user_gifts[num_users].equals("")) {
            TextView textView_user_gifts = new TextView(getApplicationContext());
            textView_user_gifts.setText(res.getString(R.string.User_no_gifts));
            ll_userview_gifts.addView(textView_user_gifts);
        }
        else
        {
            String user_gift_url = user_gifts_url[num_users] + ",";
            Log.d("tgift", "=" + user_gift_url);
            String[] gift_urls = user_gift_url.split(",");
            for (int j = 0; j < gift_urls.length; j++) {
                if (!gift_urls[j].equals("")) {
                    Log.d("gift_url", "=" + gift_urls[j]);
                    ImageView ImageView_gift_send = new ImageView(getApplicationContext()) ;
                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(65, 65);
                    ImageView_gift_send.setLayoutParams(lParams);
                    ll_userview_gifts.addView(ImageView_gift_send) ;

                    Picasso.with(this)
                            .load(gift_urls[j])
                            .into(ImageView_gift_send);
                }
            }
        }

        // Connectivity is read afresh because the network may have changed since onCreate.
        networkinfo = myConnMgr.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected())
        {
            if (GlobalVars.test == 1)
            { new DownloadPageTask().execute("https://beta124.service.example/api/user/vizit"); }
            else
            { new DownloadPageTask().execute("https://service.example/api/user/vizit"); }
        }
        else { Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show(); }
    }       // обработка кнопки в анкете

    /**
     * Passes the shown profile's title, image URL and id to the gift screen.
     */
    public void send_gift(View v)
    {
        intent_site = new Intent(this, SendgiftActivity.class);
        intent_site.putExtra("user2_title", user_titles[num_users]);
        intent_site.putExtra("user2_image_m_url",  user_image_m_urls[num_users]);
        intent_site.putExtra("user2_id",  user_ids[num_users]);
        startActivity(intent_site);
    }       // обработка кнопки в анкете

    /**
     * Sends the typed message as content to the shown profile; onPostExecute clears the box after
     * any request that did not fail.
     */
    public void send(View v)
    {
        networkinfo = myConnMgr.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected())
        {
            if (GlobalVars.test == 1)
            { new DownloadPageTask().execute("https://beta124.service.example/api/dating/contacts/send"); }
            else
            { new DownloadPageTask().execute("https://service.example/api/dating/contacts/send"); }
        }
        else { Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show(); }
    }       // обработка кнопки в анкете

    /**
     * Sends a like; the message box text also goes out as content, since only the support URL uses
     * the complaint field.
     */
    public void like(View v)
    {
        networkinfo = myConnMgr.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected())
        {
            if (GlobalVars.test == 1)
            { new DownloadPageTask().execute("https://beta124.service.example/my/likes/send"); }
            else
            { new DownloadPageTask().execute("https://service.example/my/likes/send"); }
        }
        else { Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show(); }
    }       // обработка кнопки в анкете

    /**
     * The launchers below open UsersActivity with a sort, premium or lenta extra, or
     * ChatsActivity; chats passes no extra.
     */
    public void users_new(View v) { intent_site = new Intent(this, UsersActivity.class); intent_site.putExtra("sort", "date_add"); startActivity(intent_site); }       // обработка кнопки в анкете
    public void users_active(View v) { intent_site = new Intent(this, UsersActivity.class); intent_site.putExtra("sort", "date_vizit"); startActivity(intent_site); }        // обработка кнопки в анкете
    public void chats(View v) { intent_site = new Intent(this, ChatsActivity.class); startActivity(intent_site);}		// чат
    public void vip(View v) { intent_site = new Intent(this, UsersActivity.class); intent_site.putExtra("premium", 1); startActivity(intent_site); }       // обработка кнопки в анкете
    public void lenta(View v) { intent_site = new Intent(this, UsersActivity.class); intent_site.putExtra("lenta", 1); startActivity(intent_site); }       // обработка кнопки в анкете
    public void users(View v) { intent_site = new Intent(this, UsersActivity.class); startActivity(intent_site); }		// обработка кнопки в анкете


    /**
     * One task per request. doInBackground always returns null. Results reach onPostExecute only
     * through the activity fields XmlStatus, XmlMessage, XmlSession and XmlError.
     */
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>>
    {
        // The profile on screen when the request was made, which is the one it is about.
        int user2_id = user_ids[num_users];

        /**
         * Any exception that escapes downloadOneUrl, such as an XPath parse failure, is turned
         * into XmlError here, so onPostExecute still runs.
         */
        protected ArrayList<String> doInBackground(String... urls)
        {
            try {
                downloadOneUrl(urls[0], user2_id);
            } catch (Exception e) {
                XmlError = res.getString(R.string.error) + ": " + e.getMessage();
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<String> result)
        {
            // A failed request shows its error and changes nothing else.
            if (!XmlError.equals("")) {
                Toast.makeText(UserviewActivity.this, XmlError, Toast.LENGTH_SHORT).show();
                return;
            }

            // XmlSession starts as "" and only changes when a reply carries a session element, so
            // a first reply without one sends the user to the main page with mainpage=1, and the
            // rest of this method still runs.
            if (XmlSession.equals("")) {
                intent_site = new Intent(UserviewActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            }

            // The message box is cleared after any request that did not fail, including visits.
            editText_userview_msg.setText("");
            // Visit replies carry "vizit" and stay silent; every other message, even an empty one,
            // is shown as a toast.
            if(XmlMessage==null || !XmlMessage.equals("vizit")){
                Toast.makeText(UserviewActivity.this, XmlMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * These fields are shared by all tasks, so onPostExecute reads whatever the last request to
     * write them left there.
     */
    String XmlStatus;
    String XmlMessage;
    String XmlSession = "";
    String XmlError = "";

    /**
     * POSTs a form-encoded body to myurl and fills the Xml fields from the reply, or fills
     * XmlError on failure.
     */
    private void downloadOneUrl(String myurl, int user2_id) throws IOException, Exception
    {
        InputStream inputstream = null;
        // Reset first so that an error from an earlier request does not block this request's
        // result.
        XmlError = "";

        try {
            URL url = new URL(myurl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Both timeouts are in milliseconds, so each limit is 100 seconds.
            connection.setReadTimeout(100000);
            connection.setConnectTimeout(100000);
            connection.setRequestMethod("POST");

            if (myurl.contains("my/likes/send")) {}
            else if (myurl.contains("api/user/vizit")) {}

            String dataurl = "";

            // Every part is prefixed with "&", so the body itself starts with "&".
            dataurl = dataurl + "&xml=1";
            dataurl = dataurl + "&gzip=1";
            dataurl = dataurl + "&session=" + URLEncoder.encode(session, "UTF-8");

            if (myurl.contains("api/support/send")) {
                dataurl = dataurl + "&content=" + URLEncoder.encode(content, "UTF-8");
            } else {
                dataurl = dataurl + "&content=" + URLEncoder.encode(String.valueOf(editText_userview_msg.getText()), "UTF-8");
            }

            // user2_id is the profile shown when the button was tapped, even if next() has moved
            // on since.
            dataurl = dataurl + "&user2_id=" + URLEncoder.encode(String.valueOf(user2_id), "UTF-8");

            dataurl = dataurl + "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");
            // Class.toString() prefixes "class ", so this sends "class
            // velrelin.ru.mydating_c53.UserviewActivity", encoded.
            dataurl = dataurl + "&activity=" + URLEncoder.encode(String.valueOf(getClass()), "UTF-8");
            dataurl = dataurl + "&app=" + URLEncoder.encode(getApplicationContext().getPackageName(), "UTF-8");
            Log.d("url",myurl);

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            // Caching is off and output is on, which POSTing a body requires.
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // After URLEncoder every value is ASCII, so the writer's charset does not change the
            // bytes sent.
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(dataurl);
            wr.flush();
            wr.close();

            // Reading the response code completes the request; nothing is sent to the server
            // before this point.
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");
                inputstream = connection.getInputStream();

                InputSource inputSrc = new InputSource(inputstream);
                XPath xpath = XPathFactory.newInstance().newXPath();
                // "//item" selects item elements at any depth in the reply.
                String expression = "//item";
                NodeList nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);

                // Status and message are cleared only on HTTP 200. After any other response code
                // or an IOException XmlError is set instead. XmlSession is never cleared here.
                XmlStatus = "";
                XmlMessage = "";
                if (nodes != null && nodes.getLength() > 0) {
                    Log.d("My", "obr");
                    int len = nodes.getLength();
                    // Only the first item is read; later items are walked past but ignored.
                    for (int i = 0; i < len; i++) {
                        Node node = nodes.item(i);
                        if (i == 0) {
                            Node child = node.getFirstChild();
                            while (child != null) {
                                // Only direct children of the item are checked; if a name repeats,
                                // the last one wins.
                                if ("status".equals(child.getNodeName())) {
                                    XmlStatus = child.getTextContent();
                                }
                                if ("message".equals(child.getNodeName())) {
                                    XmlMessage = child.getTextContent();
                                }
                                if ("session".equals(child.getNodeName())) {
                                    // XmlSession is set only here and is never cleared, so it
                                    // keeps its last non-empty value until a reply sends a new
                                    // one.
                                    XmlSession = child.getTextContent();
                                }
                                child = child.getNextSibling();
                            }
                        }
                    }
                }
            } else {
                // Any non-200 code becomes an error message with the server's reason text, and the
                // Xml fields keep their old values.
                XmlError = res.getString(R.string.error) + ": " + connection.getResponseMessage() + " . Error Code : " + responseCode;
            }

            // Reached only when no exception was thrown.
            connection.disconnect();
        }
        catch (IOException e)   { XmlError = res.getString(R.string.error) + ": " + e.getMessage(); e.printStackTrace();  }
        finally
        {
            // The finally block closes the stream whether parsing succeeded or failed.
            if (inputstream != null) { inputstream.close(); }
        }
    }
}
