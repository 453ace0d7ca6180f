/*
 * Sends a free-text support message to a support endpoint as a form POST, together with the stored
 * session, an optional rating and a delete flag, and reports the result with a toast. onCreate
 * reads the rating and delete extras and the session from "APP_PREFERENCES". submit checks
 * connectivity and starts DownloadPageTask, whose background step runs downloadOneUrl. That method
 * fills XmlError, XmlSession and XmlMessage, which onPostExecute reads on the UI thread.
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
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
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

public class SupportActivity extends AppCompatActivity {

    SharedPreferences mSettings;
    Resources res;

    EditText editText_supprt_msg;

    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;

    String session = "";
    String rating = "";
    /**
     * Set to 1 when the screen is opened to ask for account deletion, which changes the prompt
     * text; it is sent as the delete parameter and stays 0 otherwise.
     */
    int delete=0;

    Intent intent_site;
    String XmlMessage="";
    String XmlSession="";
    String XmlError="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        res = getResources();

        setTitle(res.getString(R.string.Support_service));

        if(res.getInteger(R.integer.google_analytics_flag)==1)
        {
            // Obtain the shared Tracker instance.
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }

        Intent intent = getIntent();
        // A missing rating becomes an empty string, so it can still be URL-encoded and sent as an
        // empty rating=.
        rating = intent.getStringExtra("rating");
        if(rating==null) rating="";

        editText_supprt_msg=  (EditText)findViewById(R.id.editText_support_msg);
        TextView textView_support=(TextView)findViewById(R.id.textView_support);

        delete = intent.getIntExtra("delete", 0);
        if(delete==1)
        {
            textView_support.setText(res.getString(R.string.Delete_account_vopros));
        }

        myConnMgr=(ConnectivityManager)getSystemService(this.CONNECTIVITY_SERVICE);
        networkinfo = myConnMgr.getActiveNetworkInfo();

        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        // Empty when no session has been stored, for example before sign-up.
        session = mSettings.getString("session", "");

    }

    /**
     * Connectivity is read fresh on each tap; a GlobalVars.test value of 1 selects the beta host.
     */
    public void submit(View view)
    {
        networkinfo = myConnMgr.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected()) {

            if(GlobalVars.test==1)
                new DownloadPageTask().execute("https://beta124.appservice.example/api/support/send");
            else
                new DownloadPageTask().execute("https://appservice.example/api/support/send");
        }
        else
        {
            // display error
            Toast toast = Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {
        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            try {
                // Any exception, not only an IOException, is turned into an XmlError message here,
                // so onPostExecute reports it instead of the sent-message toast.
                downloadOneUrl(urls[0]);
            } catch (Exception e) {
                XmlError = res.getString(R.string.error) + ": " + e.getMessage();
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // A failed request is shown as such, not as a sent message.
            if(!XmlError.equals(""))
            {
                Toast.makeText(getApplicationContext(), XmlError, Toast.LENGTH_SHORT).show();
                return;
            }

            // A reply without a session sends the user to MainActivity with mainpage set to 1; the
            // sent-message toast below still shows in that case.
            if(XmlSession.equals(""))
            {
                intent_site = new Intent(SupportActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            }

            Toast.makeText(getApplicationContext(),
                    res.getString(R.string.Your_message_send),
                    Toast.LENGTH_SHORT).show();

            Log.d("up ok", "ok");
        }
    }

    private void downloadOneUrl(String myurl) throws IOException, Exception {
        InputStream is = null;
        // Cleared up front so an error from an earlier submit does not block this submit's result.
        XmlError="";


        try {

            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(100000);
            conn.setConnectTimeout(100000);
            conn.setRequestMethod("POST");


            // The body starts with "&", as in "&xml=1&gzip=1&session=...&content=...", with the
            // values URL-encoded as UTF-8.
            String dataurl="";
            dataurl += "&" + "xml" + "=" + "1";
            dataurl += "&" + "gzip" + "=" + "1";
            dataurl += "&" + "session" + "=" + URLEncoder.encode(session,"UTF-8");
            dataurl += "&" + "content" + "=" + URLEncoder.encode(String.valueOf(editText_supprt_msg.getText()),"UTF-8");

            dataurl += "&" + "rating" + "=" + URLEncoder.encode(rating,"UTF-8");
            dataurl += "&" + "delete" + "=" + URLEncoder.encode(String.valueOf(delete),"UTF-8");
            dataurl += "&" + "lang" + "=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(dataurl);
            wr.flush();
            wr.close();


            int response = conn.getResponseCode();

            if (response == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");

                is = conn.getInputStream();

                InputSource inputSrc = new InputSource(is);

                XPath xpath = XPathFactory.newInstance().newXPath();
                String expression = "//item";
                NodeList nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);
                // With no item elements the method returns with XmlError empty, so onPostExecute
                // treats the submit as a success; the finally block still closes the stream.
                if (nodes == null || nodes.getLength() <= 0) return;

                Log.d("My", "obr");
                int len = nodes.getLength();
                for (int i = 0; i < len; i++) {
                    Node node = nodes.item(i);
                    // Only the first item's children are read: message goes into XmlMessage and
                    // session into XmlSession.
                    if (i == 0) {
                        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                            if ("message".equals(child.getNodeName())) {
                                XmlMessage = child.getTextContent();

                            }
                            if ("session".equals(child.getNodeName())) {
                                XmlSession = child.getTextContent();
                            }
                        }
                    }
                }
            }
            else
                XmlError = res.getString(R.string.error) + ": " + conn.getResponseMessage() + " . Error Code : " + response;
            conn.disconnect();
        }
        catch (IOException e)
        {
            // Connection and read failures, including the 100-second timeouts set above, end up
            // here as a readable message.
            XmlError = res.getString(R.string.error) + ": " + e.getMessage();
            e.printStackTrace();
        }

        finally {
            // Close the streams
            if (is != null)
                is.close();
        }


        return;
    }

}
