/*
 * Shows the gift catalogue and sends the chosen gift to the user passed in as user2_id. Both steps
 * go through load, which starts DownloadPageTask on one of two hosts. downloadOneUrl decides by
 * the URL whether this is a catalogue load or a send, posts the session (plus user2_id and gift_id
 * for a send) and parses the XML reply into gifts, XmlSession and XmlMessage. onPostExecute then
 * redirects to MainActivity without a session, shows a server message as a toast, or redraws the
 * catalogue with gifts_list, whose click handlers set gift_id and call load again.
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
 * Gift catalogue for the profile shown in UserviewActivity; a tap on a gift sends it to that user.
 */
public class SendgiftActivity extends AppCompatActivity {
    Intent intent_site;
    Resources res;
    SharedPreferences mSettings;
    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;
    String session;
    String XmlSession = "";
    /**
     * Cleared for each request; any text here is shown as a toast instead of redrawing the list.
     */
    String XmlMessage = "";
    /**
     * Read from the intent; 0 when the extra is missing, and sent unchanged with each gift.
     */
    int user2_id = 0;
    /**
     * Set by a gift's click handler just before the send request, which reads it from this field.
     */
    int gift_id = 0;
    LinearLayout ll_sendgift;
    ArrayList<Gift> gifts = new ArrayList<Gift>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendgift);
        setTitle(R.string.Gifts);

        res = getResources();
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }

        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        session = mSettings.getString("session", "");

        Intent intent = getIntent();
        user2_id = intent.getIntExtra("user2_id", 0);
        ((TextView) findViewById(R.id.textView_sendgift_title)).setText(intent.getStringExtra("user2_title"));
        ll_sendgift = (LinearLayout) findViewById(R.id.ll_sendgift);

        myConnMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Read once in onCreate; load checks this snapshot for the catalogue and for every send.
        networkinfo = myConnMgr.getActiveNetworkInfo();
        load("api/dating/gifts");
    }

    private void load(String path) {
        // Without a connection neither request is made; only a toast appears.
        if (networkinfo != null && networkinfo.isConnected()) {
            if (GlobalVars.test == 1) {
                new DownloadPageTask().execute("https://beta124.service.example/" + path);
            } else {
                new DownloadPageTask().execute("https://service.example/" + path);
            }
        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    public void gifts_list() {
        // Clearing first keeps a redraw after a send from duplicating the icons.
        ll_sendgift.removeAllViews();
        for (final Gift gift : gifts) {
            ImageView imageView_gift = new ImageView(this);
            // LayoutParams sizes are in pixels, so each icon is 130 by 130 px whatever the screen
            // density.
            imageView_gift.setLayoutParams(new LinearLayout.LayoutParams(130, 130));
            imageView_gift.setContentDescription(gift.name);
            imageView_gift.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // gift is final so the listener can keep it; its id is copied into the field
                    // that downloadOneUrl reads.
                    gift_id = gift.id;
                    load("api/dating/gifts/send");
                }
            });
            ll_sendgift.addView(imageView_gift);
            Picasso.with(this).load(gift.image_m_url).placeholder(R.mipmap.nophoto2).error(R.mipmap.nophoto2).into(imageView_gift);
        }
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
            // Checked in order: no session, then a server message, then a redraw of the catalogue,
            // which also follows a send that returned no message.
            if (XmlSession.equals("")) {
                intent_site = new Intent(SendgiftActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            } else if (!XmlMessage.equals("")) {
                Toast.makeText(SendgiftActivity.this, XmlMessage, Toast.LENGTH_SHORT).show();
            } else {
                gifts_list();
            }
        }
    }

    private void downloadOneUrl(String myurl) throws IOException, Exception {
        InputStream is = null;
        // The catalogue path api/dating/gifts does not contain "gifts/send", so only a send sets
        // this flag.
        boolean send = myurl.contains("gifts/send");

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(myurl).openConnection();
            conn.setReadTimeout(100000);
            conn.setConnectTimeout(100000);
            conn.setRequestMethod("POST");

            String dataurl = "";
            dataurl += "&xml=1";
            dataurl += "&gzip=1";
            dataurl += "&session=" + URLEncoder.encode(session, "UTF-8");
            dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");
            // Only a send adds the recipient and the gift, e.g. "&user2_id=42&gift_id=7" after the
            // lang field.
            if (send) {
                dataurl += "&user2_id=" + URLEncoder.encode(String.valueOf(user2_id), "UTF-8");
                dataurl += "&gift_id=" + URLEncoder.encode(String.valueOf(gift_id), "UTF-8");
            }

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(dataurl);
            wr.flush();

            // Reset before the status check, so a failed send leaves no message from the previous
            // reply.
            XmlMessage = "";
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");
                is = conn.getInputStream();

                XPath xpath = XPathFactory.newInstance().newXPath();
                NodeList nodes = (NodeList) xpath.evaluate("//item", new InputSource(is), XPathConstants.NODESET);
                // A send reply leaves the catalogue as it was, so the redraw after it shows the
                // same gifts.
                if (!send) {
                    gifts.clear();
                }
                for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
                    // Defaults for missing tags; "0" keeps Integer.parseInt from failing when id
                    // is absent.
                    String id = "0", name = "", image_m_url = "";
                    for (Node child = nodes.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
                        String tag = child.getNodeName();
                        if ("session".equals(tag)) XmlSession = child.getTextContent();
                        // As with session, the last item carrying a message element sets it.
                        if ("message".equals(tag)) XmlMessage = child.getTextContent();
                        if ("id".equals(tag)) id = child.getTextContent();
                        if ("name".equals(tag)) name = child.getTextContent();
                        if ("image_m_url".equals(tag)) image_m_url = child.getTextContent();
                    }
                    // the first item is the header, the rest are the catalogue
                    if (i > 0 && !send) {
                        // Item i becomes catalogue entry i - 1, e.g. five items in a catalogue
                        // reply give four gifts; a non-numeric id throws and ends parsing, keeping
                        // the gifts added so far.
                        gifts.add(new Gift(Integer.parseInt(id), false, i - 1, name, image_m_url));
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
