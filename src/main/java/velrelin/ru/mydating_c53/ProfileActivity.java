/*
 * Shows the signed-in user's dating profile and sends edits to a profile service. onCreate reads
 * the stored session and, when a network is up, starts DownloadPageTask on the user_data endpoint.
 * downloadOneUrl runs on the background thread: it either posts the session and parses the first
 * XML item into the Xml_* fields, or posts the edited widget values as a multipart form. Either
 * way it leaves the outcome in XmlResponse, and onPostExecute then fills the widgets or shows a
 * toast. The birthday comes from DatePickerFragment through onDatePicked, is shown as text, and
 * that text is what the edit request sends.
 */
package velrelin.ru.mydating_c53;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ProfileActivity extends AppCompatActivity implements DatePickerFragment.DatePickedListener {

    /**
     * Kept so edit() can re-query the active network at click time, not just at startup.
     */
    ConnectivityManager myConnMgr;
    Resources res;
    NetworkInfo networkinfo;

    Intent intent_site;
    SharedPreferences mSettings;

    EditText editText_profile_name, editText_profile_email, editText_profile_password;
    Spinner spinner_profile_city_name;
    RadioButton radioButton1profile,radioButton2profile;
    TextView textView_profile_birthday;

    ImageView imageView_profile;
    /**
     * The picked image is read from this stream in onActivityResult and closed there once it is
     * decoded.
     */
    InputStream pickedImageStream;
    Uri pickedImageUri;
    Bitmap pickedImage;
    /**
     * Request code shared by add_photo and onActivityResult so the result can be matched to the
     * photo picker.
     */
    private final int Pick_image=1;

    /**
     * Written just before each edit request: 0 when neither radio button is checked, 1 or 2 for
     * the first or second button.
     */
    int sex_id;

    /**
     * XmlResponse carries the outcome of the last request from the background thread to
     * onPostExecute: "get_data" after a parsed user_data reply, or the text form of the edit
     * reply.
     */
    String XmlSession = "", XmlError = "", XmlResponse = "";
    /**
     * Filled from the first item of the user_data XML; they start empty, so a reply without an
     * item fills the form with blanks.
     */
    String Xml_name = "", Xml_email = "", Xml_birthday = "", Xml_city_name = "";
    int Xml_sex_id = 0;
    String session = "";

    /**
     * Birthday parts with a 1-based month, as shown in the label; for example 17, 5, 1990 displays
     * as 17.5.1990.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    String pickedImageFile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        setTitle(R.string.app_name);

        res = getResources();

        // Screen tracking is switched on or off by an integer resource; only the value 1 enables
        // it.
        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.setScreenName("");
        }

        myConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkinfo = myConnMgr.getActiveNetworkInfo();

        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
        // The session token saved in preferences is sent with every request; an empty value still
        // goes out.
        session = mSettings.getString("session", "");
        String profile_name = mSettings.getString("profile_name", "");
        String profile_email = mSettings.getString("profile_email", "");
        int profile_sex_id = mSettings.getInt("profile_sex_id", 0);
        int profile_birthday_d = mSettings.getInt("profile_birthday_d", 0);
        int profile_birthday_m = mSettings.getInt("profile_birthday_m", 0);
        int profile_birthday_y = mSettings.getInt("profile_birthday_y", 0);
        String profile_city_name = mSettings.getString("profile_city_name", "");

        int profile_city_position=0;
        String[] cities_list = getResources().getStringArray(R.array.cities_list);

        for (int i=0;i<cities_list.length;i++)
        {
            if(cities_list[i].equals(profile_city_name))
            {
                profile_city_position=i;
            }
        }

        editText_profile_name = (EditText) findViewById(R.id.editText_profile_name);
        editText_profile_email = (EditText) findViewById(R.id.editText_profile_email);
        editText_profile_password = (EditText) findViewById(R.id.editText_profile_password);
        spinner_profile_city_name = (Spinner) findViewById(R.id.spinner_profile_city_name);
        radioButton1profile = (RadioButton) findViewById(R.id.radioButton1profile);
        radioButton2profile = (RadioButton) findViewById(R.id.radioButton2profile);
        RadioGroup radioGroup_profile = (RadioGroup) findViewById(R.id.radioGroup_profile);
        radioGroup_profile.clearCheck();

        textView_profile_birthday = (TextView) findViewById(R.id.textView_profile_birthday);
        imageView_profile = (ImageView) findViewById(R.id.imageView_profile);

        Calendar.getInstance();

        // Preference values seed the date so the label has numbers before the server reply
        // replaces them; any missing key gives 0.
        mYear = profile_birthday_y;
        mMonth = profile_birthday_m;
        mDay = profile_birthday_d;


        // The server copy of the profile is loaded once at startup; when there is no connection,
        // only a toast appears and the form stays empty.
        if (networkinfo != null && networkinfo.isConnected()) {
            // GlobalVars.test equal to 1 selects the beta host. The same switch is checked again
            // for the edit request.
            if (GlobalVars.test == 1) {
                new DownloadPageTask().execute("https://beta.profile-service.example/api/get/user_data");
            } else {
                new DownloadPageTask().execute("https://profile-service.example/api/get/user_data");
            }
        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Click handler that opens the date picker; the chosen date returns through onDatePicked.
     */
    public void onLabelClick(View v) {
        DialogFragment dateFragment = new DatePickerFragment();
        dateFragment.show(getFragmentManager(), "datePicker");
    }

    @Override
    public void onDatePicked(Calendar date) {

        mYear = date.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to match the 1-based month parsed from the
        // server; May gives 4 + 1 = 5.
        mMonth = date.get(Calendar.MONTH)+1;
        mDay = date.get(Calendar.DAY_OF_MONTH);

        updateDisplay();
    }

    public void updateDisplay() {
        // Day, month and year are joined with dots and no zero padding, so 7 March 2001 shows as
        // 7.3.2001. This exact text is posted as date_birthday.
        textView_profile_birthday.setText(new StringBuilder()
                .append(mDay).append(".").append(mMonth).append(".")
                .append(mYear));
    }

    /**
     * Opens any app that can pick an image; the choice arrives in onActivityResult under
     * Pick_image.
     */
    public void add_photo(View view)
    {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, Pick_image);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch(requestCode) {
            case Pick_image:
                if(resultCode == RESULT_OK){
                    try {
                        // The encoded URI path is only a first value. It is replaced by the
                        // MediaStore DATA column below, and a null column becomes "".
                        pickedImageFile=imageReturnedIntent.getData().getEncodedPath();
                        pickedImageUri = imageReturnedIntent.getData();
                        String[] projection = {MediaStore.Images.Media.DATA};
                        Cursor cursor = managedQuery(pickedImageUri, projection, null, null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        pickedImageFile = cursor.getString(column_index);
                        if (pickedImageFile == null) pickedImageFile = "";
                        Log.d("imageFile2",pickedImageFile);

                        pickedImageStream = getContentResolver().openInputStream(pickedImageUri);
                        // The full image is decoded from the content stream, not from the file
                        // path, so it still shows when the path column is empty.
                        pickedImage = BitmapFactory.decodeStream(pickedImageStream);
                        pickedImageStream.close();
                        imageView_profile.setImageBitmap(pickedImage);

                        // Caps the view at 65 pixels each way so a large photo does not take over
                        // the layout.
                        imageView_profile.setMaxWidth(65);
                        imageView_profile.setMaxHeight(65);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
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
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_lenta) {
            // Three menu ids (lenta, getup and vip) all open VipActivity.
            intent_site = new Intent(ProfileActivity.this, VipActivity.class);
            startActivity(intent_site);
            return true;
        }

        if (id == R.id.action_getup) {
            intent_site = new Intent(ProfileActivity.this, VipActivity.class);
            startActivity(intent_site);
            return true;
        }

        if (id == R.id.action_users) {
            intent_site = new Intent(ProfileActivity.this, UsersActivity.class);
            startActivity(intent_site);
            return true;
        }

        if (id == R.id.action_filter) {
            intent_site = new Intent(ProfileActivity.this, UsersSettingActivity.class);
            startActivity(intent_site);
            return true;
        }

        // From here on the branches do not return true, so after starting their activity the item
        // also goes to the superclass handler.
        if (id == R.id.action_notice) {
            intent_site = new Intent(ProfileActivity.this, NoticesActivity.class);
            startActivity(intent_site);
        }

        if (id == R.id.action_settings) {
            // Settings opens a new ProfileActivity on top of this one.
            intent_site = new Intent(ProfileActivity.this, ProfileActivity.class);
            startActivity(intent_site);
        }

        if (id == R.id.action_vip) {
            intent_site = new Intent(ProfileActivity.this, VipActivity.class);
            startActivity(intent_site);
        }

        if (id == R.id.action_support) {
            intent_site = new Intent(ProfileActivity.this, SupportActivity.class);
            startActivity(intent_site);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler for saving. It re-reads the network state because the connection may have
     * changed since onCreate.
     */
    public void edit(View view) throws IOException
    {
        networkinfo = myConnMgr.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected()) {
            if(GlobalVars.test==1) {
                new DownloadPageTask().execute("https://beta.profile-service.example/api/dating/edit");
            }else {
                new DownloadPageTask().execute("https://profile-service.example/api/dating/edit");
            }
        } else {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs downloadOneUrl off the main thread. The result goes through the activity fields, not
     * through the return value.
     */
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {
        protected ArrayList<String> doInBackground(String... urls) {

            try {

                // Only the first URL is used. Any exception is printed and swallowed, so
                // onPostExecute still runs with whatever XmlResponse holds.
                downloadOneUrl(urls[0]);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(List<String> result)
        {
            boolean get_data = false, edit = false;
            // Only a user_data reply sets the "get_data" marker. Every other XmlResponse,
            // including the empty one left by a failed request, is handled as an edit reply.
            if(XmlResponse.contains("get_data"))
            {
                get_data = true;
                edit=false;
            }else {
                edit=true;
                get_data=false;
            }

            if(edit==true) {
                // The greedy group does not cross line breaks. The loop keeps the last match, so
                // "<error>ok</error>" leaves value equal to "ok".
                Pattern pat = Pattern.compile("<error>(.*)</error>");
                String value = "";
                //get all the user information from the pattern using a regex matcher
                Matcher matcher = pat.matcher(XmlResponse);

                while (matcher.find()) {
                    value = matcher.group();
                    //remove the tags from the value between the speech marks
                    value = value.replaceAll("<error>", "");
                    value = value.replaceAll("</error>", "");
                }

                Pattern pat_photo = Pattern.compile("<image_s_url>(.*)</image_s_url>");
                String value_photo = "";
                Matcher matcher_photo = pat_photo.matcher(XmlResponse);

                while (matcher_photo.find()) {
                    value_photo = matcher_photo.group();
                    //remove the tags from the value between the speech marks
                    value_photo = value_photo.replaceAll("<image_s_url>", "");
                    value_photo.replaceAll("</image_s_url>", "");
                }

                Pattern pat_photo_b = Pattern.compile("<image_b_url>(.*)</image_b_url>");
                Matcher matcher_photo_b = pat_photo.matcher(XmlResponse);

                while (matcher_photo_b.find()) {
                    String value_photo_b = matcher_photo_b.group();
                    //remove the tags from the value between the speech marks
                    value_photo_b = value_photo_b.replaceAll("<image_b_url>", "");
                    value_photo_b.replaceAll("</image_b_url>", "");
                }

                Log.d("Response", XmlResponse);

                // Only the exact text "ok" counts as success; any other value, empty included, is
                // shown after the error label.
                if (value.equals("ok"))
                {
                    SharedPreferences.Editor editor = mSettings.edit();

                    editor.apply();

                    Toast.makeText(ProfileActivity.this, res.getString(R.string.data_save), Toast.LENGTH_SHORT).show();
                    Log.d("Edit", "ok");

                } else {
                    Toast.makeText(ProfileActivity.this, res.getString(R.string.error) + ": " + value, Toast.LENGTH_SHORT).show();
                }
            }else if(get_data==true){

                // An empty session in the reply sends the user to MainActivity with mainpage set
                // to 1. The method does not return, so the form below is still filled.
                if(XmlSession.equals(""))
                {
                    intent_site = new Intent(ProfileActivity.this, MainActivity.class);
                    intent_site.putExtra("mainpage", 1);
                    startActivity(intent_site);
                }

                editText_profile_name.setText(Xml_name);
                editText_profile_email.setText(Xml_email);
                // Sex ids other than 1 or 2 leave both buttons as they are, which after onCreate
                // means unchecked.
                if (Xml_sex_id == 1) {
                    radioButton1profile.setChecked(true);
                    radioButton2profile.setChecked(false);
                } else if (Xml_sex_id == 2) {
                    radioButton1profile.setChecked(false);
                    radioButton2profile.setChecked(true);
                }

                int profile_city_position = 0;
                String[] cities_list = getResources().getStringArray(R.array.cities_list);

                // The last city equal to the server value wins. With no match the spinner falls
                // back to position 0.
                for (int i = 0; i < cities_list.length; i++) {
                    if (cities_list[i].equals(Xml_city_name)) {
                        profile_city_position = i;
                    }
                }
                spinner_profile_city_name.setSelection(profile_city_position);

                String[] t_birthday;
                // Expects year-month-day, for example "1990-05-17" gives 1990, 5, 17. Any other
                // shape keeps the earlier date values.
                t_birthday = Xml_birthday.split("-");
                if (t_birthday.length == 3) {
                    mYear = Integer.parseInt(t_birthday[0]);
                    mMonth = Integer.parseInt(t_birthday[1]);
                    mDay = Integer.parseInt(t_birthday[2]);
                }

                updateDisplay();

                Log.d("get_data","ok");

            }
            }


    }

    /**
     * Does the network work for both endpoints and hands results back only through XmlResponse and
     * the Xml_* fields, which onPostExecute reads after this returns.
     */
    private void downloadOneUrl(String myurl) throws IOException, Exception
    {
        InputStream inputstream = null;
        // A failed request leaves no marker of an earlier one behind.
        XmlResponse = "";

        boolean import_edit = false;

        try {

            // The request type is chosen by a substring of the URL, so any URL containing
            // "api/dating/edit" takes the multipart branch.
            if(myurl.contains("api/dating/edit"))
            {
                import_edit=true;
            }else {
                import_edit=false;
            }

            if(import_edit==true)
            {
                String charset = "UTF-8";
                String requestURL = "";

                // The edit URL is rebuilt from the test flag, not taken from myurl.
                if(GlobalVars.test==1) {
                    requestURL = "https://beta.profile-service.example/api/dating/edit";
                }else {
                    requestURL = "https://profile-service.example/api/dating/edit";
                }

                sex_id=0;
                // Widget state is read here on the background thread, at send time, so a later
                // change is not included.
                if(radioButton1profile.isChecked())
                {
                    sex_id=1;
                }else if(radioButton2profile.isChecked())
                {
                    sex_id=2;
                }

                MultipartUtility multipart = new MultipartUtility(requestURL, charset);
                multipart.addFormField("xml","1");
                multipart.addFormField("gzip","1");
                multipart.addFormField("session",session);
                multipart.addFormField("name",String.valueOf(editText_profile_name.getText()));
                multipart.addFormField("email",String.valueOf(editText_profile_email.getText()));
                multipart.addFormField("password",String.valueOf(editText_profile_password.getText()));
                multipart.addFormField("sex_id",String.valueOf(sex_id));


                multipart.addFormField("date_birthday",String.valueOf(textView_profile_birthday.getText()));
                multipart.addFormField("country_id",String.valueOf(res.getInteger(R.integer.country_id)));
                multipart.addFormField("region_id",String.valueOf(res.getInteger(R.integer.region_id)));
                // Sends the spinner's selected text, not its position, which matches how the reply
                // is mapped back to a position.
                multipart.addFormField("city_name",spinner_profile_city_name.getSelectedItem().toString());

                multipart.addFormField("lang",res.getString(R.string.language_key));
                // this is the activity, so the value is "class " followed by the full
                // ProfileActivity class name.
                multipart.addFormField("activity",String.valueOf(this.getClass()));

                List<String> response = multipart.finish();
                // String.valueOf on a list gives "[line1, line2]". The error and image regexes run
                // on this joined text.
                XmlResponse = String.valueOf(response);

                Log.d("response","" + response);
            }else {

                URL url;

                url = new URL(myurl);

                HttpURLConnection connection;

                connection = (HttpURLConnection) url.openConnection();

                // Both timeouts are 100000 ms, which is 100 seconds.
                connection.setReadTimeout(100000);
                connection.setConnectTimeout(100000);
                connection.setRequestMethod("POST");

                String dataurl = "";

                // The body starts with "&", so the first pair is preceded by an empty one; only
                // session and lang are URL-encoded because the other values are fixed.
                dataurl += "&xml=1";
                dataurl +="&gzip=1";
                dataurl += "&session=" + URLEncoder.encode(session, "UTF-8");
                dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                wr.write(dataurl);
                wr.flush();
                wr.close();

                int response = connection.getResponseCode();

                // Any status other than 200 skips parsing and leaves XmlResponse empty, so
                // onPostExecute handles it as a failed edit.
                if (response == HttpURLConnection.HTTP_OK) {
                    Log.d("xml","http_ok");
                    inputstream = connection.getInputStream();

                    InputSource inputSrc = new InputSource(inputstream);

                    // parse without expanding entities or accepting a DOCTYPE
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setExpandEntityReferences(false);
                    try {
                        // If the parser lacks this feature, the exception is printed and parsing
                        // goes on with only entity expansion turned off.
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    }
                    Document document = factory.newDocumentBuilder().parse(inputSrc);

                    XPath xpath = XPathFactory.newInstance().newXPath();
                    String expression = "//item";
                    // Finds every item element at any depth; only the first one is read below.
                    NodeList nodes = (NodeList) xpath.evaluate(expression, document, XPathConstants.NODESET);

                    // Set once the parse has succeeded, before the item check, so a reply with no
                    // items still shows the form with the earlier Xml_* values.
                    XmlResponse = "get_data";

                    if (nodes != null && nodes.getLength() > 0) {

                        Log.d("My", "obr");

                        int len = nodes.getLength();
                        for (int i = 0; i < len; i++) {
                            Node node = nodes.item(i);

                            if (i == 0) {
                                // Child elements are matched by name and unknown ones are ignored.
                                // If a name repeats, its last value wins.
                                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                                    if ("session".equals(child.getNodeName())) {
                                        XmlSession = child.getTextContent();
                                    }
                                    if ("name".equals(child.getNodeName())) {
                                        Xml_name = child.getTextContent();
                                    }
                                    if ("email".equals(child.getNodeName())) {
                                        Xml_email = child.getTextContent();
                                    }
                                    if ("birthday".equals(child.getNodeName())) {
                                        Xml_birthday = child.getTextContent();
                                    }
                                    if ("city_name".equals(child.getNodeName())) {
                                        Xml_city_name = child.getTextContent();
                                    }
                                    if ("sex_id".equals(child.getNodeName())) {
                                        // The sex id text must be a plain integer; anything else
                                        // throws and ends the parse here.
                                        Xml_sex_id = Integer.parseInt(child.getTextContent());
                                    }
                                }
                            }
                        }
                    }
                }
                connection.disconnect();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed even when parsing throws, since it is opened only on the HTTP
            // 200 path.
            if (inputstream != null) {
                inputstream.close();
            }
        }
    }

}
