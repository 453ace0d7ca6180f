/*
 * Shows and edits the signed-in user's profile questionnaire. On creation it reads the stored
 * session, binds the form widgets and, when a network is connected, starts a background request
 * whose XML reply fills the activity's parsed-value fields; onPostExecute then copies those fields
 * into the widgets. The edit handler runs the same task against the settings URL, which
 * downloadOneUrl recognises by its path and answers with a multipart form built from the current
 * widget state. Both requests share XmlResponse: the read path sets it to a marker, the write path
 * to the reply text, and onPostExecute picks its branch from it, so the field must be written
 * before the task ends. GlobalVars.test chooses between test and live hosts.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class InfoaddActivity extends AppCompatActivity{
    SharedPreferences mSettings;// Сохранение Сессии в настройках приложения
    ConnectivityManager myConnMgr;// Соединение с интернетом для проверки
    NetworkInfo networkinfo; // Статус соединения
    Intent intent_site; // переход
    String session; // id сессии
    String XmlResponse = ""; // Ответ api для POST
    String XmlSession = ""; // Сессия из ответа api
    /**
     * Set in onCreate and then read both by UI code and by downloadOneUrl on the background
     * thread, for strings such as the language key; every later use assumes onCreate ran first.
     */
    Resources res;

    /**
     * Values parsed from the first item of the user_data reply; downloadOneUrl writes them on the
     * background thread and onPostExecute reads them afterwards. Nothing resets them, so a tag
     * absent from a reply leaves the earlier value, or the empty default, in place.
     */
    String Xml_greeting = "";
    String Xml_about = "";
    String Xml_about_you = "";
    String Xml_job = "";
    String Xml_bodytype_name = "";
    String Xml_children_name = "";
    /**
     * Zero, the default, means no unit was read; onPostExecute only touches the weight radios for
     * 1 or 2.
     */
    int Xml_weight_type = 0;
    /**
     * Kept as text; the value "0" is treated as unset and is not copied into the edit box. Growth
     * below follows the same rules.
     */
    String Xml_weight = "";
    int Xml_growth_type = 0;
    String Xml_growth = "";
    String Xml_facebook = "";
    String Xml_twitter = "";
    String Xml_Education_name = "";
    String Xml_Residence_name = "";
    /**
     * Space-separated tokens such as "mp1 mp4 "; each checkbox is matched by its token including
     * the trailing space.
     */
    String Xml_MeetingPurpose_ids = "";
    String Xml_LanguageKnowledge_ids = "";
    String Xml_LanguageKnowledge_other = "";

    //profile Resources;
    EditText EditText_profile_greeting;
    EditText EditText_profile_about;
    EditText EditText_profile_about_you;
    EditText EditText_profile_job;
    Spinner spinner_profile_bodytype;
    Spinner spinner_profile_children;
    /**
     * The two radios of each measure map to type 1 and type 2: they are read into weight_type and
     * growth_type when posting, and set from Xml_weight_type and Xml_growth_type after loading.
     */
    RadioButton RadioButton_profile_weight1;
    RadioButton RadioButton_profile_weight2;
    EditText EditText_profile_weight;
    RadioButton RadioButton_profile_growth1;
    RadioButton RadioButton_profile_growth2;
    EditText EditText_profile_growth;
    EditText EditText_profile_facebook;
    EditText EditText_profile_twitter;
    Spinner spinner_profile_Education;
    Spinner spinner_profile_Residence;
    /**
     * The six lk boxes correspond in order to the tokens lk1 through lk6, and the eight mp boxes
     * below to mp1 through mp8; the same mapping is used when building the id strings and when
     * reading them back.
     */
    CheckBox checkBox_profile_lk1;
    CheckBox checkBox_profile_lk2;
    CheckBox checkBox_profile_lk3;
    CheckBox checkBox_profile_lk4;
    CheckBox checkBox_profile_lk5;
    CheckBox checkBox_profile_lk6;
    EditText EditText_profile_LanguageKnowledge_other;
    CheckBox checkBox_profile_mp1;
    CheckBox checkBox_profile_mp2;
    CheckBox checkBox_profile_mp3;
    CheckBox checkBox_profile_mp4;
    CheckBox checkBox_profile_mp5;
    CheckBox checkBox_profile_mp6;
    CheckBox checkBox_profile_mp7;
    CheckBox checkBox_profile_mp8;

    /**
     * Order matters: res, session and every widget must be set before the task starts, because
     * downloadOneUrl and onPostExecute read them. With no connection the form stays as the layout
     * built it and only a toast appears.
     */
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infoadd);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        res = getResources();
        this.setTitle(res.getString(R.string.Anket));
        //Before Send Value Name Screen
        if (res.getInteger(R.integer.google_analytics_flag)==1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }

        // When no session was saved the default is the empty string, which is still sent to the
        // server as the session field of both requests.
        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        session = mSettings.getString("session", "");


        myConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sampled once here; edit samples again at each tap, so this value only governs the
        // initial load.
        networkinfo = myConnMgr.getActiveNetworkInfo();


        EditText_profile_greeting = (EditText) findViewById(R.id.editText_profile_greeting);
        EditText_profile_about = (EditText) findViewById(R.id.editText_profile_about);
        EditText_profile_about_you = (EditText) findViewById(R.id.editText_profile_about_you);
        EditText_profile_job = (EditText) findViewById(R.id.editText_profile_job);
        spinner_profile_bodytype = (Spinner) findViewById(R.id.spinner_profile_bodytype);
        spinner_profile_children = (Spinner) findViewById(R.id.spinner_profile_children);
        RadioButton_profile_weight1 = (RadioButton) findViewById(R.id.RadioButton_profile_weight1);
        RadioButton_profile_weight2 = (RadioButton) findViewById(R.id.RadioButton_profile_weight2);
        EditText_profile_weight = (EditText) findViewById(R.id.editText_profile_weight);
        RadioButton_profile_growth1 = (RadioButton) findViewById(R.id.RadioButton_profile_growth1);
        RadioButton_profile_growth2 = (RadioButton) findViewById(R.id.RadioButton_profile_growth2);
        EditText_profile_growth = (EditText) findViewById(R.id.editText_profile_growth);
        EditText_profile_facebook = (EditText) findViewById(R.id.editText_profile_facebook);
        EditText_profile_twitter = (EditText) findViewById(R.id.editText_profile_twitter);
        spinner_profile_Education = (Spinner) findViewById(R.id.spinner_profile_Education);
        spinner_profile_Residence = (Spinner) findViewById(R.id.spinner_profile_Residence);
        checkBox_profile_lk1 = (CheckBox) findViewById(R.id.checkBox_profile_lk1);
        checkBox_profile_lk2 = (CheckBox) findViewById(R.id.checkBox_profile_lk2);
        checkBox_profile_lk3 = (CheckBox) findViewById(R.id.checkBox_profile_lk3);
        checkBox_profile_lk4 = (CheckBox) findViewById(R.id.checkBox_profile_lk4);
        checkBox_profile_lk5 = (CheckBox) findViewById(R.id.checkBox_profile_lk5);
        checkBox_profile_lk6 = (CheckBox) findViewById(R.id.checkBox_profile_lk6);
        EditText_profile_LanguageKnowledge_other = (EditText) findViewById(R.id.editText_profile_LanguageKnowledge_other);
        checkBox_profile_mp1 = (CheckBox) findViewById(R.id.checkBox_profile_mp1);
        checkBox_profile_mp2 = (CheckBox) findViewById(R.id.checkBox_profile_mp2);
        checkBox_profile_mp3 = (CheckBox) findViewById(R.id.checkBox_profile_mp3);
        checkBox_profile_mp4 = (CheckBox) findViewById(R.id.checkBox_profile_mp4);
        checkBox_profile_mp5 = (CheckBox) findViewById(R.id.checkBox_profile_mp5);
        checkBox_profile_mp6 = (CheckBox) findViewById(R.id.checkBox_profile_mp6);
        checkBox_profile_mp7 = (CheckBox) findViewById(R.id.checkBox_profile_mp7);
        checkBox_profile_mp8 = (CheckBox) findViewById(R.id.checkBox_profile_mp8);




        if (networkinfo != null && networkinfo.isConnected()) {
            String api_url_profile;

            // The value 1 selects the beta host; any other value selects the live host. edit
            // applies the same rule to its own URL.
            if (GlobalVars.test == 1) {
                //Test
                api_url_profile = "https://beta.dating-app.example/api/get/user_data";

            } else {
                //live
                api_url_profile = "https://dating-app.example/api/get/user_data";
            }

            // This URL does not contain my/settings/profile, so downloadOneUrl takes its read path
            // and the reply fills the form in onPostExecute.
            new DownloadPageTask().execute(api_url_profile);

        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }




    /**
     * Sends the current form as a multipart POST. Without a connection, sampled at the tap, only a
     * toast is shown.
     */
    public void edit(View v) throws IOException{
        networkinfo = myConnMgr.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected()) {
            String api_url_profile;
            if(GlobalVars.test == 1) {
                //test
                api_url_profile = "https://beta.dating-app.example/my/settings/profile";
            }else{
                //live
                api_url_profile = "https://dating-app.example/my/settings/profile";
            }

            // This path contains my/settings/profile, which is how downloadOneUrl tells this write
            // from the initial read. The widgets are read when the task runs, not at the moment of
            // the tap.
            new DownloadPageTask().execute(api_url_profile);
        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Runs one request per instance: doInBackground hands the URL to downloadOneUrl, and
     * onPostExecute, back on the UI thread, reads XmlResponse to decide whether to fill the form
     * or report a save. An AsyncTask executes only once, so each request needs a new instance.
     */
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>>{

        /**
         * Always returns null; results reach onPostExecute only through the activity fields. A
         * caught exception still lets onPostExecute run. downloadOneUrl clears XmlResponse first,
         * so a failed request of either kind takes the POST branch and shows an error toast with
         * an empty status.
         */
        protected ArrayList<String> doInBackground(String... urls) {

            try {
                downloadOneUrl(urls[0]);
            } catch ( Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(List<String> result)
        {
            // The read path stores exactly "get_data" once the XML has been evaluated, while the
            // write path stores the reply list as text, so this substring test picks the branch.
            boolean get_data = XmlResponse.contains("get_data");

            if (get_data == true) {
                //GET XML
                // Без сессии возвращаемся на главную страницу
                if(XmlSession.equals("")) {
                    intent_site = new Intent(InfoaddActivity.this, MainActivity.class);
                    intent_site.putExtra("mainpage", 1);
                    startActivity(intent_site);
                }
                EditText_profile_LanguageKnowledge_other.setText(Xml_LanguageKnowledge_other);

                EditText_profile_greeting.setText(Xml_greeting);
                EditText_profile_about.setText(Xml_about);
                EditText_profile_about_you.setText(Xml_about_you);
                EditText_profile_job.setText(Xml_job);
                EditText_profile_facebook.setText(Xml_facebook);
                EditText_profile_twitter.setText(Xml_twitter);
                // Types other than 1 or 2, including the default 0, leave both radios as the
                // layout set them.
                if (Xml_growth_type == 1) {
                    RadioButton_profile_growth1.setChecked(true);
                    RadioButton_profile_growth2.setChecked(false);
                } else if (Xml_growth_type == 2) {
                    RadioButton_profile_growth1.setChecked(false);
                    RadioButton_profile_growth2.setChecked(true);
                }
                // Only "0" is skipped; an empty value is still copied, which leaves the box empty.
                if(Xml_growth.equals(("0"))==false ) {
                    EditText_profile_growth.setText(Xml_growth);
                }
                if (Xml_weight_type == 1) {
                    RadioButton_profile_weight1.setChecked(true);
                    RadioButton_profile_weight2.setChecked(false);
                } else if (Xml_weight_type == 2) {
                    RadioButton_profile_weight1.setChecked(false);
                    RadioButton_profile_weight2.setChecked(true);
                }

                if(Xml_weight.equals(("0"))==false ) {
                    EditText_profile_weight.setText(Xml_weight);
                }

                // Each lookup scans the whole array and keeps the last index whose text equals the
                // name, falling back to 0 when none does; for an array A, B, C and the name C, the
                // spinner is set to position 2. Matching is by exact text, so it relies on the
                // string array holding the same wording the server returns.
                int profile_children_position = 0;

                String[] children_list = getResources().getStringArray(R.array.children_list);
                for (int i = 0; i < children_list.length; i++) {
                    if (children_list[i].equals(Xml_children_name))
                        profile_children_position = i;
                }
                spinner_profile_children.setSelection(profile_children_position);

                int profile_bodytype_position = 0;
                String[] bodytype_list = getResources().getStringArray(R.array.bodytype_list);
                for (int i = 0; i < bodytype_list.length; i++) {
                    if (bodytype_list[i].equals(Xml_bodytype_name))
                        profile_bodytype_position = i;
                }
                spinner_profile_bodytype.setSelection(profile_bodytype_position);

                int profile_Education_position = 0;
                String[] Education_list = getResources().getStringArray(R.array.Education_list);
                for (int i = 0; i < Education_list.length; i++) {
                    if (Education_list[i].equals(Xml_Education_name))
                        profile_Education_position = i;
                }
                spinner_profile_Education.setSelection(profile_Education_position);

                int profile_Residence_position = 0;
                String[] Residence_list = getResources().getStringArray(R.array.Residence_list);
                for (int i = 0; i < Residence_list.length; i++) {
                    if (Residence_list[i].equals(Xml_Residence_name))
                        profile_Residence_position = i;
                }
                spinner_profile_Residence.setSelection(profile_Residence_position);

                // Each token is searched with its trailing space, as the write path builds it:
                // "lk1 lk3 " checks boxes 1 and 3. Boxes are only ever checked here, never
                // cleared.
                if (Xml_LanguageKnowledge_ids.contains("lk1 ")) checkBox_profile_lk1.setChecked(true);
                if (Xml_LanguageKnowledge_ids.contains("lk2 ")) checkBox_profile_lk2.setChecked(true);
                if (Xml_LanguageKnowledge_ids.contains("lk3 ")) checkBox_profile_lk3.setChecked(true);
                if (Xml_LanguageKnowledge_ids.contains("lk4 ")) checkBox_profile_lk4.setChecked(true);
                if (Xml_LanguageKnowledge_ids.contains("lk5 ")) checkBox_profile_lk5.setChecked(true);
                if (Xml_LanguageKnowledge_ids.contains("lk6 ")) checkBox_profile_lk6.setChecked(true);

                if (Xml_MeetingPurpose_ids.contains("mp1 ")) checkBox_profile_mp1.setChecked(true);
                if (Xml_MeetingPurpose_ids.contains("mp2 ")) checkBox_profile_mp2.setChecked(true);
                if (Xml_MeetingPurpose_ids.contains("mp3 ")) checkBox_profile_mp3.setChecked(true);
                if (Xml_MeetingPurpose_ids.contains("mp4 ")) checkBox_profile_mp4.setChecked(true);
                if (Xml_MeetingPurpose_ids.contains("mp5 ")) checkBox_profile_mp5.setChecked(true);
                if (Xml_MeetingPurpose_ids.contains("mp6 ")) checkBox_profile_mp6.setChecked(true);
                if (Xml_MeetingPurpose_ids.contains("mp7 ")) checkBox_profile_mp7.setChecked(true);
                if (Xml_MeetingPurpose_ids.contains("mp8 ")) checkBox_profile_mp8.setChecked(true);

                //get_data
                Log.d("get_data","ok");




            }else{
                //POST


                String status = "";

                // The pattern is greedy and has no DOTALL flag, so a match spans from the first
                // <error> to the last </error> on one line and cannot cross a line break; the loop
                // keeps the last match found. For a reply text "[<xml>, <error>ok</error>]" the
                // match is "<error>ok</error>".
                String regex = "<error>(.*)</error>";
                String part1 = "";
                Pattern pat = Pattern.compile(regex);
                Matcher matcher = pat.matcher(XmlResponse);
                while(matcher.find()==true)
                    part1 = matcher.group();
                // group() returns the whole match including the tags, so both tags are stripped
                // here, giving "ok" in the example above. With no match the status stays empty and
                // the error toast shows only its prefix.
                status = part1.replaceAll("<error>","").replaceAll("</error>","");

                Log.d("Response", XmlResponse);
                // Only the exact text "ok" counts as success. UsersActivity is then started
                // without finishing this activity, so this activity stays on the back stack.
                if(status.equals("ok") == false){
                    Toast.makeText(InfoaddActivity.this, res.getString(R.string.error)+": "+status, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(InfoaddActivity.this, res.getString(R.string.data_save), Toast.LENGTH_SHORT).show();
                    Log.d("Infoadd","ok");
                    intent_site = new Intent(InfoaddActivity.this, UsersActivity.class);
                    startActivity(intent_site);
                }
            }
        }
    }


    /**
     * Performs one request on the calling background thread and leaves its outcome in XmlResponse
     * and the Xml_ fields rather than returning it. An IOException is swallowed here; other
     * exceptions, such as a NumberFormatException from parseInt, an XPath failure or a null
     * spinner selection, pass up to doInBackground.
     */
    private void downloadOneUrl(String myurl) throws IOException, Exception{
        InputStream is = null;

        //my/settings/profile
        boolean post = myurl.contains("my/settings/profile");
        // No marker of an earlier request survives a failed one.
        XmlResponse = "";

        try {
            URL url;
            HttpURLConnection conn;
            if(post == true) {
                //Обновляем данные с помощью POST
                String charset ="UTF-8";

                // 0 when neither radio is checked, 1 or 2 for the first or second radio;
                // weight_type below follows the same rule.
                int growth_type = 0;
                if (RadioButton_profile_growth1.isChecked() == true) {
                    growth_type = 1;
                } else if (RadioButton_profile_growth2.isChecked() == true) {
                    growth_type = 2;
                }

                int weight_type = 0;
                if (RadioButton_profile_weight1.isChecked() == true) {
                    weight_type = 1;
                } else if (RadioButton_profile_weight2.isChecked() == true) {
                    weight_type = 2;
                }

                // Each checked box adds its token with a trailing space, in box order: boxes 1 and
                // 3 give "lk1 lk3 ". With no box checked the string stays empty.
                String LanguageKnowledge_ids = "";
                if (checkBox_profile_lk1.isChecked() == true) LanguageKnowledge_ids += "lk1 ";
                if (checkBox_profile_lk2.isChecked() == true) LanguageKnowledge_ids += "lk2 ";
                if (checkBox_profile_lk3.isChecked() == true) LanguageKnowledge_ids += "lk3 ";
                if (checkBox_profile_lk4.isChecked() == true) LanguageKnowledge_ids += "lk4 ";
                if (checkBox_profile_lk5.isChecked() == true) LanguageKnowledge_ids += "lk5 ";
                if (checkBox_profile_lk6.isChecked() == true) LanguageKnowledge_ids += "lk6 ";
                String MeetingPurpose_ids = "";
                if (checkBox_profile_mp1.isChecked() == true) MeetingPurpose_ids += "mp1 ";
                if (checkBox_profile_mp2.isChecked() == true) MeetingPurpose_ids += "mp2 ";
                if (checkBox_profile_mp3.isChecked() == true) MeetingPurpose_ids += "mp3 ";
                if (checkBox_profile_mp4.isChecked() == true) MeetingPurpose_ids += "mp4 ";
                if (checkBox_profile_mp5.isChecked() == true) MeetingPurpose_ids += "mp5 ";
                if (checkBox_profile_mp6.isChecked() == true) MeetingPurpose_ids += "mp6 ";
                if (checkBox_profile_mp7.isChecked() == true) MeetingPurpose_ids += "mp7 ";
                if (checkBox_profile_mp8.isChecked() == true) MeetingPurpose_ids += "mp8 ";

                // The widgets are read here on the background thread, so the form sends the values
                // they hold when the task runs.
                MultipartUtility multipart = new MultipartUtility(myurl, charset);

                multipart.addFormField("xml", "1");
                multipart.addFormField("gzip", "1");

                multipart.addFormField("lang", res.getString(R.string.language_key));

                multipart.addFormField("session", session);


                multipart.addFormField("greeting", String.valueOf(EditText_profile_greeting.getText()));
                multipart.addFormField("about", String.valueOf(EditText_profile_about.getText()));
                multipart.addFormField("about_you", String.valueOf(EditText_profile_about_you.getText()));
                multipart.addFormField("job", String.valueOf(EditText_profile_job.getText()));

                // getSelectedItem().toString() throws if a spinner has no selection; that
                // exception is not an IOException, so it reaches doInBackground and leaves
                // XmlResponse empty.
                multipart.addFormField("bodytype_name", spinner_profile_bodytype.getSelectedItem().toString());
                multipart.addFormField("children_name", spinner_profile_children.getSelectedItem().toString());

                multipart.addFormField("weight_type", String.valueOf(weight_type));
                multipart.addFormField("weight", String.valueOf(EditText_profile_weight.getText()));
                multipart.addFormField("growth_type", String.valueOf(growth_type));
                multipart.addFormField("growth", String.valueOf(EditText_profile_growth.getText()));
                multipart.addFormField("facebook", String.valueOf(EditText_profile_facebook.getText()));
                multipart.addFormField("twitter", String.valueOf(EditText_profile_twitter.getText()));
                multipart.addFormField("Education_name", spinner_profile_Education.getSelectedItem().toString());
                multipart.addFormField("Residence_name", spinner_profile_Residence.getSelectedItem().toString());
                // Residence_id is the zero-based spinner position, so its value follows the order
                // of the Residence array: the third entry sends 2.
                multipart.addFormField("Residence_id", String.valueOf(spinner_profile_Residence.getSelectedItemPosition()));
                multipart.addFormField("MeetingPurpose_ids", MeetingPurpose_ids);
                multipart.addFormField("LanguageKnowledge_ids", LanguageKnowledge_ids);
                multipart.addFormField("LanguageKnowledge_other", String.valueOf(EditText_profile_LanguageKnowledge_other.getText()));

                // String.valueOf joins the reply lines into one text such as "[line1, line2]",
                // which is what the error regex later scans.
                List<String> response = multipart.finish();
                XmlResponse = String.valueOf(response);
                Log.d("response", "" + response);


            }else {


                url = new URL(myurl);
                conn = (HttpURLConnection) url.openConnection();

                // 100 * 1000 ms gives a wait of 100 seconds for both connecting and reading; a
                // timeout surfaces as an IOException and leaves XmlResponse empty.
                conn.setReadTimeout(100 * 1000 *1 ); // milliseconds
                conn.setConnectTimeout(100 * 1000 *1 ); // milliseconds

                // The read request is also a form-encoded POST. The body begins with "&" because
                // each pair is appended with a leading separator, and only the session, lang and
                // activity values pass through URLEncoder.
                conn.setRequestMethod("POST");

                String dataurl = "";
                dataurl = dataurl + "&xml=" + "1";
                dataurl = dataurl + "&gzip=" + "1";
                dataurl = dataurl + "&session=" + URLEncoder.encode(session, "UTF-8");

                dataurl = dataurl + "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");
                // getClass() here is this activity's class, so the value sent is the text "class
                // velrelin.ru.mydating_c53.InfoaddActivity" in URL-encoded form.
                dataurl = dataurl + "&activity=" + URLEncoder.encode(String.valueOf(getClass()), "UTF-8");


                conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

                conn.setRequestProperty( "charset", "utf-8");

                conn.setUseCaches( false );
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The writer uses the platform default charset, not the UTF-8 named in the header;
                // every character of the body is ASCII after URL encoding, so the bytes are the
                // same either way.
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(dataurl);
                wr.flush();
                wr.close();


                int response = conn.getResponseCode();
                // Any status other than 200 skips parsing, so XmlResponse stays empty and
                // onPostExecute reports an error with an empty status.
                if(response == 200) {
                    Log.d("xml", "http_ok");
                    is = conn.getInputStream();

                    InputSource inputSrc = new InputSource(is);

                    XPath xpath = XPathFactory.newInstance().newXPath();

                    String expression = "//item";
                    // evaluate parses the whole stream before returning; a malformed reply throws
                    // here, before the marker is set.
                    NodeList nodes = (NodeList) xpath.evaluate(expression, inputSrc, XPathConstants.NODESET);
                    // The marker is set before the fields are parsed. If parseInt fails partway
                    // through, onPostExecute still takes the read branch and shows the fields read
                    // so far alongside older values.
                    XmlResponse = "get_data";


                    if (nodes != null) {
                        if (nodes.getLength() > 0) {
                            Log.d("My", "obr");

                            int len = nodes.getLength();
                            for (int i = 0; i < len; i++) {
                                Node attribute = nodes.item(i);

                                // Разбираем только первый item
                                if (i == 0) {
                                    // Only direct children are visited. Text and whitespace nodes
                                    // carry names like #text and match none of the tags. If a tag
                                    // repeats, the later occurrence wins.
                                    for (Node child = attribute.getFirstChild(); child != null; child = child.getNextSibling()) {

                                        if ("greeting".equals(child.getNodeName())) {
                                            Xml_greeting = child.getTextContent();
                                        }
                                        if ("about".equals(child.getNodeName())) {
                                            Xml_about = child.getTextContent();
                                        }
                                        if ("about_you".equals(child.getNodeName())) {
                                            Xml_about_you = child.getTextContent();
                                        }
                                        if ("job".equals(child.getNodeName())) {
                                            Xml_job = child.getTextContent();
                                        }
                                        if ("bodytype_name".equals(child.getNodeName())) {
                                            Xml_bodytype_name = child.getTextContent();
                                        }
                                        if ("children_name".equals(child.getNodeName())) {
                                            Xml_children_name = child.getTextContent();
                                        }
                                        if ("weight_type".equals(child.getNodeName())) {
                                            // parseInt throws NumberFormatException on empty or
                                            // non-numeric text, which abandons the rest of the
                                            // loop and skips disconnect; growth_type behaves the
                                            // same way.
                                            Xml_weight_type = Integer.parseInt(child.getTextContent());
                                        }
                                        if ("weight".equals(child.getNodeName())) {
                                            Xml_weight = child.getTextContent();
                                        }
                                        if ("growth_type".equals(child.getNodeName())) {
                                            Xml_growth_type = Integer.parseInt(child.getTextContent());
                                        }
                                        if ("growth".equals(child.getNodeName())) {
                                            Xml_growth = child.getTextContent();
                                        }
                                        if ("facebook".equals(child.getNodeName())) {
                                            Xml_facebook = child.getTextContent();
                                        }
                                        if ("twitter".equals(child.getNodeName())) {
                                            Xml_twitter = child.getTextContent();
                                        }
                                        // The session from the reply is used only by the redirect
                                        // check in onPostExecute; the stored preference is left
                                        // unchanged.
                                        if ("session".equals(child.getNodeName())) {
                                            XmlSession = child.getTextContent();
                                        }
                                        if ("Residence_name".equals(child.getNodeName())) {
                                            Xml_Residence_name = child.getTextContent();
                                        }
                                        if ("Education_name".equals(child.getNodeName())) {
                                            Xml_Education_name = child.getTextContent();
                                        }

                                        if ("MeetingPurpose_ids".equals(child.getNodeName())) {
                                            Xml_MeetingPurpose_ids = child.getTextContent();
                                        }
                                        if ("LanguageKnowledge_ids".equals(child.getNodeName())) {
                                            Xml_LanguageKnowledge_ids = child.getTextContent();
                                        }
                                        if ("LanguageKnowledge_other".equals(child.getNodeName())) {
                                            Xml_LanguageKnowledge_other = child.getTextContent();
                                        }
                                    }

                                }

                            }
                        }
                    }



                }
                // Reached only when nothing above threw; an exception skips it, and finally closes
                // only the stream.
                conn.disconnect();

            }




        } catch (IOException e) {
            e.printStackTrace();
            // An IOException ends the request quietly and leaves XmlResponse empty.
            return;

        } finally {
            // Runs on every exit, including the early return. If close itself throws, that
            // IOException propagates to doInBackground.
            if (is != null) is.close();
        }
    }

}
