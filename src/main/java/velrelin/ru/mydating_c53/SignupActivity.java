/*
 * Collects sign-up details for a new account, posts them as a form to a signup endpoint and, on
 * success, stores the returned session and the entered profile in the "APP_PREFERENCES"
 * preferences before opening the photo editor. onCreate picks a layout by whether an fb_user_id
 * extra is present, then prefills name, email, sex and birthday from the intent extras. signup
 * checks connectivity and starts DownloadPageTask, whose background step runs downloadOneUrl. That
 * method writes XmlSession, XmlError and sex_id, which onPostExecute later reads on the UI thread.
 * The birthday lives in mYear, mMonth and mDay, and updateDisplay keeps the label in step with
 * them.
 */
package velrelin.ru.mydating_c53;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SignupActivity extends AppCompatActivity implements
        DatePickerFragment.DatePickedListener {

    /**
     * mMonth is stored 1-based, with January as 1, unlike Calendar.MONTH, so the label, the
     * request and the saved preferences all use human month numbers.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    SharedPreferences mSettings;
    Intent intent_site;
    Resources res;
    EditText editText_signup_name,editText_signup_email,editText_signup_password;
    RadioButton radioButton1,radioButton2;
    Spinner spinner_signup_city_name;
    TextView textView_signup_birthday,textView_signup_ps;

    NetworkInfo networkinfo;
    ConnectivityManager myConnMgr;
    ProgressDialog pDialog;

    /**
     * Filled by downloadOneUrl on the background thread and read by onPostExecute; both are reset
     * at the start of each request so values from an earlier attempt do not carry over.
     */
    String XmlSession="";
    String XmlError="";

    /**
     * Computed from the radio buttons inside downloadOneUrl and saved by onPostExecute, so the
     * stored value is the one that was sent: 1 for the first button, 2 for the second, 0 when
     * neither is checked.
     */
    int sex_id=0;

    String fb_access_token="";
    String fb_user_id="";
    String user_name="";
    int user_sex_id=0;
    String user_email="";
    String user_birthday="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.app_name);

        res = getResources();

        if(res.getInteger(R.integer.google_analytics_flag)==1)
        {
            // Obtain the shared Tracker instance.
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }

        // Non-cancelable, so the user cannot dismiss it; it is hidden either in signup when the
        // device is offline or in onPostExecute.
        pDialog = new ProgressDialog(SignupActivity.this);
        pDialog.setMessage(getString(R.string.Idet_zagruzka));
        pDialog.setCancelable(false);

        //Facebook
        Intent intent = getIntent();
        // Each extra falls back to an empty string so later equals("") checks and URL encoding
        // never see null; an empty fb_user_id means an ordinary email-and-password sign-up.
        fb_access_token = intent.getStringExtra("fb_access_token");
        if (fb_access_token == null) fb_access_token = "";

        fb_user_id=intent.getStringExtra("fb_user_id");
        if (fb_user_id == null) fb_user_id = "";

        user_name=intent.getStringExtra("user_name");
        if (user_name == null) user_name = "";

        user_email=intent.getStringExtra("user_email");
        if (user_email == null) user_email = "";

        user_birthday=intent.getStringExtra("user_birthday");
        if (user_birthday == null) user_birthday = "";

        user_sex_id=intent.getIntExtra("user_sex_id", 0);

        // The layout choice must come before every findViewById call below, since each view lookup
        // depends on which layout was set.
        if(fb_user_id.equals(""))
            setContentView(R.layout.activity_signup);
        else
            setContentView(R.layout.activity_signup_nopassword);

         textView_signup_ps = (TextView) findViewById(R.id.textView_signup_ps);
         textView_signup_ps.setText(Html.fromHtml("<a href=\"http://appservice.example/agreement\">"+res.getString(R.string.signup_ps)+"</a>"));
         textView_signup_ps.setMovementMethod(LinkMovementMethod.getInstance());


        myConnMgr=(ConnectivityManager)getSystemService(this.CONNECTIVITY_SERVICE);
        networkinfo = myConnMgr.getActiveNetworkInfo();

        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);


        editText_signup_name=(EditText)findViewById(R.id.editText_signup_name);
        editText_signup_email=(EditText)findViewById(R.id.editText_signup_email);
        editText_signup_password=(EditText)findViewById(R.id.editText_signup_password);

        spinner_signup_city_name=(Spinner)findViewById(R.id.spinner_signup_city_name);

        radioButton1=(RadioButton)findViewById(R.id.radioButton1signup);
        radioButton2=(RadioButton)findViewById(R.id.radioButton2signup);

        setTitle(R.string.app_name);

         textView_signup_birthday = (TextView)findViewById(R.id.textView_signup_birthday);

        // Defaults the birthday to today; the month gets +1 because Calendar.MONTH counts from 0.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH)+1;
        mDay = c.get(Calendar.DAY_OF_MONTH);

        editText_signup_name.setText(user_name);
        editText_signup_email.setText(user_email);

        if(!user_birthday.equals(""))
        {
            // The extra is read as month/day/year, so "07/15/1990" gives mMonth 7, mDay 15 and
            // mYear 1990. With two parts, as in "07/15", only the month and day change and the
            // year stays the current one; any other part count leaves today's date.
            String[] t_birthday=user_birthday.split("/");
            Log.d("t_birthday.length", "="+t_birthday.length);

            if(t_birthday.length==3)
            {
                mYear = Integer.parseInt(t_birthday[2]);
                mMonth = Integer.parseInt(t_birthday[0]);
                mDay = Integer.parseInt(t_birthday[1]);
                Log.d("mYear", "="+mYear);
            }

            if(t_birthday.length==2)
            {
                mMonth = Integer.parseInt(t_birthday[0]);
                mDay = Integer.parseInt(t_birthday[1]);
                Log.d("mYear", "="+mYear);
            }
        }



        // Codes 1 and 2 select the matching radio button; any other value leaves both unchecked.
        if(user_sex_id==1) radioButton1.setChecked(true);
        if(user_sex_id==2) radioButton2.setChecked(true);

        // Must run after the birthday parse so the label shows the prefilled date rather than
        // today.
        updateDisplay();

        //Get e-mail
        AccountManager am = AccountManager.get(this);

        // Only when no email came in the extras is the name of the first device account of type
        // "com.google" offered as the email.
        if(user_email.equals(""))
        {
            Account[] accounts = am.getAccountsByType("com.google");
            Log.i("Account", "" + accounts.length);

            if (accounts.length > 0)
                editText_signup_email.setText(accounts[0].name);
        }


    }

    /**
     * Connectivity is checked again here rather than reusing the value from onCreate, since the
     * network may have changed since then. A GlobalVars.test value of 1 sends the request to the
     * beta host instead of the production one.
     */
    public void signup(View view)
    {
        pDialog.show();

        networkinfo = myConnMgr.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected()) {

            if(GlobalVars.test==1)
                new DownloadPageTask().execute("https://beta124.appservice.example/api/dating/signup");
            else
                new DownloadPageTask().execute("https://appservice.example/api/dating/signup");
        }
        else
        {
            pDialog.hide();

            // display error
            Toast toast = Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Opens DatePickerFragment; the chosen date comes back through onDatePicked.
     */
    public void onLabelClick(View v) {
        DialogFragment dateFragment = new DatePickerFragment();
        dateFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * Converts the picked date to the 1-based month used by the fields, then refreshes the label.
     */
    @Override
    public void onDatePicked(Calendar date) {

        mYear = date.get(Calendar.YEAR);
        mMonth = date.get(Calendar.MONTH) + 1;
        mDay = date.get(Calendar.DAY_OF_MONTH);

        updateDisplay();
    }

    // updates the date in the TextView
    public void updateDisplay() {
        // Writes day.month.year with no zero padding, for example 15.7.1990; downloadOneUrl also
        // sends this label text as date_birthday.
        textView_signup_birthday.setText(
                new StringBuilder()
                        .append(mDay).append(".")
                        .append(mMonth).append(".")
                        .append(mYear));
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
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
            // The checks run in order: a server or network error message wins, a reply without a
            // session is then reported as a session error, and only a non-empty session counts as
            // success.
            pDialog.hide();

            if(!XmlError.equals(""))
            {
                Toast.makeText(SignupActivity.this, ""+XmlError, Toast.LENGTH_LONG).show();
            }
            else
            if(XmlSession.equals(""))
                Toast.makeText(SignupActivity.this, res.getString(R.string.error_session), Toast.LENGTH_LONG).show();
            else
            {
                // The saved profile uses the current field values, the birthday numbers and the
                // sex_id computed for the request, so it matches what was just submitted.
                SharedPreferences.Editor editor = mSettings.edit();

                editor.putString("session", XmlSession);

                editor.putString("profile_name", String.valueOf(editText_signup_name.getText()));
                editor.putString("profile_email", String.valueOf(editText_signup_email.getText()));
                editor.putInt("profile_sex_id", sex_id);
                editor.putInt("profile_birthday_d", mDay);
                editor.putInt("profile_birthday_m", mMonth);
                editor.putInt("profile_birthday_y", mYear);

                String city_name=spinner_signup_city_name.getSelectedItem().toString();
                editor.putString("profile_city_name", city_name);
                editor.apply();

                //Add photos
                intent_site = new Intent(SignupActivity.this, PhotoseditActivity.class);
                startActivity(intent_site);

                Log.d("Signup", "ok");
            }


        }
    }

    /**
     * Builds a form-encoded POST, sends it, and reads the session and error children of the
     * reply's first item element. A non-200 status or an IOException becomes a message in
     * XmlError. Other exceptions propagate to doInBackground, which leaves XmlError empty, so
     * onPostExecute then reports the empty session.
     */
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        InputStream is = null;


        try {

            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 100000 ms, which is 100 seconds each.
            conn.setReadTimeout(100000 );
            conn.setConnectTimeout(100000);
            conn.setRequestMethod("POST");

            XmlSession="";
            XmlError="";

            sex_id=0;
            if(radioButton1.isChecked())
                sex_id=1;
            else
            if(radioButton2.isChecked())
                sex_id=2;



            // Every parameter is appended with a leading "&", so the body begins
            // "&xml=1&gzip=1&fb_user_id=..."; the values are URL-encoded as UTF-8, while the names
            // are fixed literals.
            String dataurl="";
            dataurl += "&" + "xml" + "=" + "1";
            dataurl += "&" + "gzip" + "=" + "1";
            dataurl += "&" + "fb_user_id" + "=" + URLEncoder.encode(String.valueOf(fb_user_id),"UTF-8");
            dataurl += "&" + "fb_access_token" + "=" + URLEncoder.encode(String.valueOf(fb_access_token),"UTF-8");
            dataurl += "&" + "name" + "=" + URLEncoder.encode(String.valueOf(editText_signup_name.getText()),"UTF-8");
            dataurl += "&" + "email" + "=" + URLEncoder.encode(String.valueOf(editText_signup_email.getText()),"UTF-8");

            // The password is read only for sign-ups without an fb_user_id, the same condition
            // that chose the layout in onCreate.
            if(fb_user_id.equals(""))
                dataurl += "&" + "password" + "=" + URLEncoder.encode(String.valueOf(editText_signup_password.getText()),"UTF-8");

            dataurl += "&" + "sex_id" + "=" + URLEncoder.encode(String.valueOf(sex_id),"UTF-8");
            dataurl += "&" + "date_birthday" + "=" + URLEncoder.encode(String.valueOf(textView_signup_birthday.getText()),"UTF-8");
            dataurl += "&" + "country_id" + "=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.country_id)),"UTF-8");
            dataurl += "&" + "region_id" + "=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.region_id)),"UTF-8");

            dataurl += "&" + "cat_id" + "=" + URLEncoder.encode(String.valueOf(res.getInteger(R.integer.cat_id)),"UTF-8");
            dataurl += "&" + "city_name" + "=" + URLEncoder.encode(spinner_signup_city_name.getSelectedItem().toString(),"UTF-8");

            dataurl += "&" + "lang" + "=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");
            // Here this is the activity, so the value is its class description, such as "class
            // velrelin.ru.mydating_c53.SignupActivity".
            dataurl += "&" + "activity" + "=" + URLEncoder.encode(String.valueOf(this.getClass()),"UTF-8");

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");

            conn.setUseCaches (false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The writer uses the platform default charset; closing it ends the body before the
            // response code is requested.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(dataurl);
            wr.flush();
            wr.close();


            XmlError="";
            int response = conn.getResponseCode();

            if(response== HttpURLConnection.HTTP_OK)
            {
                Log.d("xml", "http_ok");

                is = conn.getInputStream();

                InputSource  inputSrc = new InputSource (is);

                XPath xpath = XPathFactory.newInstance().newXPath();
                String expression = "//item";
                // Finds every item element anywhere in the reply, but only the direct children
                // named session or error of the first one are read; later items are walked without
                // effect.
                NodeList  nodes = (NodeList ) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);
                if (nodes != null && nodes.getLength() > 0)
                {
                    Log.d("My","obr");
                    int len = nodes.getLength();
                    for (int i=0;i<len;i++) {
                        Node node = nodes.item(i);
                        if(i==0)
                        {
                            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
                            {
                                if("session".equals(child.getNodeName()))
                                {
                                    XmlSession = child.getTextContent();

                                }
                                if("error".equals(child.getNodeName()))
                                {
                                    XmlError= child.getTextContent();
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Example message: the error string followed by ": Not Found . Error Code : 404".
                XmlError = res.getString(R.string.error) + ": " + conn.getResponseMessage() + " . " + "Error Code : " + response;
            }
            conn.disconnect();
        }
        catch (IOException e)
        {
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
