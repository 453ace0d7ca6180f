/*
 * Lists the signed-in user's photos from the site, uploads a photo picked from the gallery and
 * deletes the photos checked in the list. onCreate, onActivityResult and delete_photo each start a
 * DownloadPageTask. Its background step calls downloadOneUrl, which branches on the Add flag:
 * either a multipart upload, or a form POST whose XML reply fills the parallel arrays num, ids and
 * image_m_urls plus XmlSession, XmlMessage and XmlSum. On the UI thread, onPostExecute then shows
 * an error, sends the user to MainActivity when no session came back, follows an upload with a
 * fresh list request, or builds the list through photosedit_list. Both threads share the activity
 * fields, so Add is set before a task starts and the arrays are read only after it ends.
 */
package velrelin.ru.mydating_c53;

import android.app.ProgressDialog;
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
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PhotoseditActivity extends AppCompatActivity {
    PhotoseditListAdapter PhotoseditListAdapter;
    int XmlSum;
    ProgressDialog pDialog;
    String session;
    InputStream pickedImageStream;
    /**
     * Slot flags: 1 marks a slot filled by the latest list reply. The array is replaced before
     * each list request, so slots from an older reply drop out.
     */
    int[] num = new int[1000];
    /**
     * Photo id per slot, parallel to num and image_m_urls. It is not cleared between requests; num
     * decides which slots count.
     */
    int[] ids = new int[1000];
    String[] image_m_urls = new String[1000];
    String XmlMessage = "";
    ListView listView_photosedit;
    /**
     * Set to 1 while an upload is pending. downloadOneUrl then takes the multipart branch, and
     * onPostExecute follows it with a list request. onPostExecute sets it back to 0 on error or
     * before that follow-up request.
     */
    int Add = 0;
    /**
     * Comma-led list of ids marked for deletion; for example, ids 5 and 7 give ",5,7". It is sent
     * with the next list request and emptied only after an HTTP 200.
     */
    String delete_ids = "";
    /**
     * Session from the last parsed reply; when empty, onPostExecute sends the user to
     * MainActivity. The upload branch does not touch it, so after an upload the value from the
     * last list reply decides.
     */
    String XmlSession = "";
    /**
     * Empty means the last request succeeded; downloadOneUrl empties it at the start of each call.
     */
    String XmlError = "";
    Intent intent_site;
    Uri pickedImageUri;
    SharedPreferences mSettings;
    String XmlResponse = "";
    Bitmap pickedImage;
    ArrayList<Photoedit> photosedit = new ArrayList<Photoedit>();
    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;
    Resources res;
    /**
     * Request code that onActivityResult matches to tell the image pick apart from other results.
     */
    private final int pickImageRequest = 1;
    String pickedImageFile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photosedit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        res = getResources();

        setTitle(res.getString(R.string.Photos));

        if (res.getInteger(R.integer.google_analytics_flag) == 1) {
            // Obtain the shared Tracker instance.
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            Tracker mTracker = application.getDefaultTracker();
            mTracker.setScreenName("");
        }

        // The session token comes from private preferences and is empty when none was stored;
        // every request sends it.
        mSettings = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);

        session = mSettings.getString("session", "");

        // The dialog is not cancelable, so it stays up until onPostExecute hides it.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.Idet_zagruzka));
        pDialog.setCancelable(false);

        myConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkinfo = myConnMgr.getActiveNetworkInfo();

        // When offline no request is made and the list stays empty.
        if (networkinfo == null || !networkinfo.isConnected()) {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        } else {
            // GlobalVars.test == 1 selects the beta host; every request in this class makes the
            // same choice.
            if (GlobalVars.test == 1) {
                new DownloadPageTask().execute("https://beta124.service.example/api/user/photos");
            } else {
                new DownloadPageTask().execute("https://service.example/api/user/photos");
            }
        }

        Ads.showBanner(this);
    }

    /**
     * Opens an image picker; the answer arrives in onActivityResult under pickImageRequest.
     */
    public void add_photo(View v) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, pickImageRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case pickImageRequest:
                if (resultCode == RESULT_OK) {
                    try {
                        // The encoded URI path is only a first value; the MediaStore DATA column
                        // read below replaces it.
                        pickedImageFile = imageReturnedIntent.getData().getEncodedPath();

                        pickedImageUri = imageReturnedIntent.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = managedQuery(pickedImageUri, filePathColumn, null, null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        pickedImageFile = cursor.getString(column_index);
                        // A null DATA column becomes empty, which routes to UsersActivity below
                        // instead of uploading, because the upload attaches the file by path.
                        if (pickedImageFile == null) pickedImageFile = "";
                        Log.d("imageFile2", pickedImageFile);

                        pickedImageStream = getContentResolver().openInputStream(pickedImageUri);
                        pickedImage = BitmapFactory.decodeStream(pickedImageStream);
                        pickedImageStream.close();

                        if (pickedImageFile.equals("")) {
                            intent_site = new Intent(this, UsersActivity.class);
                            startActivity(intent_site);

                        } else {
                            // Add must be 1 before the task runs so that downloadOneUrl takes the
                            // upload branch; that branch builds its own URL and ignores the one
                            // passed here.
                            Add = 1;
                            if (!pDialog.isShowing()) {
                                pDialog.show();
                            }

                            // Connectivity is checked again because it may have changed since
                            // onCreate.
                            networkinfo = myConnMgr.getActiveNetworkInfo();
                            if (networkinfo == null || !networkinfo.isConnected()) {
                                Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                            } else {
                                if (GlobalVars.test == 1) {
                                    new DownloadPageTask().execute("https://beta124.service.example/api/user/photos/add");
                                } else {
                                    new DownloadPageTask().execute("https://service.example/api/user/photos/add");
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    /**
     * Collects the ids of checked rows into delete_ids and sends them with a list request, so the
     * reply already lists the photos that are left. Ids are appended to whatever is pending; if
     * the last request did not get HTTP 200, the earlier ids go out again along with the new ones.
     */
    public void delete_photo(View v) {

        // Before the list has loaded there is nothing to mark.
        if (this.PhotoseditListAdapter != null)
        for (Photoedit p : this.PhotoseditListAdapter.getBox()) {

            if (p.box) {
                delete_ids = delete_ids + "," + p.id;
            }
        }

        networkinfo = myConnMgr.getActiveNetworkInfo();
        if (networkinfo == null || !networkinfo.isConnected()) {
            Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        } else {
            if (GlobalVars.test == 1) {
                new DownloadPageTask().execute("https://beta124.service.example/api/user/photos");
            } else {
                new DownloadPageTask().execute("https://service.example/api/user/photos");
            }
        }
    }

    /**
     * Rebuilds the rows from every slot whose num flag is 1, in slot order; for example, with
     * num[0] and num[1] set, the two rows hold ids[0] and ids[1]. The list is cleared first
     * because the new adapter holds this same list object. A fresh adapter means every checkbox
     * starts unchecked.
     */
    public void photosedit_list() {
        photosedit.clear();
        for (int i = 0; i < ids.length; i++) {
            if (num[i] == 1) {
                photosedit.add(new Photoedit(i, ids[i], image_m_urls[i], false));
            }
        }

        PhotoseditListAdapter = new PhotoseditListAdapter(this, photosedit);

        listView_photosedit = (ListView) findViewById(R.id.listView_photosedit);
        listView_photosedit.setAdapter(PhotoseditListAdapter);

        // XmlMessage keeps its last value until a reply carries a new message, so the same toast
        // can show again after a later reload.
        if (!XmlMessage.equals("")) {
            Toast.makeText(getApplicationContext(), XmlMessage, Toast.LENGTH_SHORT).show();
        }
    }

    // Runs the request off the UI thread, then either reloads the photo list
    // after an upload or shows the loaded list.
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {
        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            // Results travel through the activity fields, not the return value. Exceptions that
            // downloadOneUrl does not catch land here and become XmlError, such as a
            // NumberFormatException from a non-numeric sum or id.
            try {
                downloadOneUrl(urls[0]);
            } catch (Exception e) {
                XmlError = res.getString(R.string.error) + ": " + e.getMessage();
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // A failed request is shown as an error; the list and the session stay as they were.
            if (!XmlError.equals("")) {
                Add = 0;
                if (pDialog.isShowing()) {
                    pDialog.hide();
                }
                Toast.makeText(getApplicationContext(), XmlError, Toast.LENGTH_SHORT).show();
                return;
            }

            // A reply without a session sends the user to MainActivity with the mainpage extra.
            if (XmlSession.equals("")) {
                intent_site = new Intent(PhotoseditActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            } else {
                // After an upload the list is reloaded by a second task, and the dialog stays up
                // until that task finishes. The connectivity check reuses the network info stored
                // when the upload started.
                if (Add == 1) {
                    Add = 0;
                    if (networkinfo == null || !networkinfo.isConnected()) {
                        Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    } else {
                        if (GlobalVars.test == 1) {
                            new DownloadPageTask().execute("https://beta124.service.example/api/user/photos");
                        } else {
                            new DownloadPageTask().execute("https://service.example/api/user/photos");
                        }
                    }
                } else {
                    if (pDialog.isShowing()) {
                        pDialog.hide();
                    }
                    photosedit_list();
                }
            }
        }
    }

    // Uploads the picked photo, or posts the photo list request (with ids to delete)
    // and parses the returned XML into the fields.
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        InputStream inputstream = null;
        // Cleared first so that an error left from an earlier call does not stop onPostExecute
        // from using this result.
        XmlError = "";

        try {
            if (Add == 1) {
                String charset = "UTF-8";
                String requestURL;

                if (GlobalVars.test == 1) {
                    requestURL = "https://beta124.service.example/api/user/photos/add";
                } else {
                    requestURL = "https://service.example/api/user/photos/add";
                }

                // Multipart form with the same flags as the list request; the file part is added
                // only when a path was resolved.
                MultipartUtility multipart = new MultipartUtility(requestURL, charset);

                multipart.addFormField("xml", "1");
                multipart.addFormField("gzip", "1");
                multipart.addFormField("addphoto", "1");
                multipart.addFormField("session", session);
                multipart.addFormField("lang", res.getString(R.string.language_key));

                if (!pickedImageFile.equals("")) {
                    multipart.addFilePart("file_param_1", new File(pickedImageFile));
                }

                List<String> response = multipart.finish();
                // The upload branch sets no XmlError unless an IOException occurs, so
                // onPostExecute treats any finished upload as a success.
                XmlResponse = String.valueOf(response);
                Log.d("response", "" + response);

            } else {
                HttpURLConnection conn = (HttpURLConnection) new URL(myurl).openConnection();
                // Both timeouts are 100000 ms, that is 100 seconds.
                conn.setReadTimeout(100000 /* milliseconds */);
                conn.setConnectTimeout(100000 /* milliseconds */);
                conn.setRequestMethod("POST");

                // Fresh flags, so photos from the previous reply are not shown again; old ids and
                // URLs stay in their arrays but are skipped while their flag is 0.
                num = new int[1000];
                String dataurl = "";

                // The body starts with "&", and each value is URL-encoded; for example, delete_ids
                // ",5,7" is sent as "%2C5%2C7".
                dataurl += "&xml=1";
                dataurl += "&gzip=1";
                dataurl += "&delete_ids=" + URLEncoder.encode(delete_ids, "UTF-8");
                dataurl += "&session=" + URLEncoder.encode(session, "UTF-8");
                dataurl += "&lang=" + URLEncoder.encode(res.getString(R.string.language_key), "UTF-8");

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
                // Any status other than 200 becomes XmlError with the server message and code, and
                // delete_ids is kept for the next try.
                if (response == HttpURLConnection.HTTP_OK) {
                    // The site has taken the deletions, so they are not sent again.
                    delete_ids = "";
                    // Retrieve the response body as an InputStream.
                    Log.d("xml", "http_ok");

                    inputstream = conn.getInputStream();
                    InputSource inputSrc = new InputSource(inputstream);

                    //создание объекта для извлечения ланных из xml
                    XPathFactory xfactory = XPathFactory.newInstance();
                    XPath xpath = xfactory.newXPath();
                    String expression = "//item";

                    // внешние сущности xml не загружаются
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    try {
                        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException e) {
                        // парсер не поддерживает эти настройки
                    }
                    Document document = dbFactory.newDocumentBuilder().parse(inputSrc);

                    // "//item" selects every item element in document order, wherever it is
                    // nested.
                    NodeList nodelist = (NodeList) xpath.evaluate(expression, document, XPathConstants.NODESET);
                    // индекс фото сохраняется между элементами item
                    int nnn = 0;
                    if (nodelist != null) {
                        if (nodelist.getLength() > 0) {
                            Log.d("My", "obr");
                            int i;
                            int nodelistlength = nodelist.getLength();
                            for (i = 0; i < nodelistlength; i++) {
                                Node node = nodelist.item(i);

                                // The first item carries the header fields sum, session and
                                // message; each later item describes one photo.
                                if (i == 0) {
                                    //obtain first node
                                    Node child = node.getFirstChild();
                                    while (child != null) {
                                        if ("sum".equals(child.getNodeName())) {
                                            // parseInt throws NumberFormatException on non-numeric
                                            // text; this is not an IOException, so it leaves this
                                            // method and is caught in doInBackground.
                                            XmlSum = Integer.parseInt(child.getTextContent());
                                        }
                                        if ("session".equals(child.getNodeName())) {
                                            XmlSession = child.getTextContent();
                                        }
                                        if ("message".equals(child.getNodeName())) {
                                            XmlMessage = child.getTextContent();
                                        }
                                        //Move to the next node
                                        child = child.getNextSibling();
                                    }
                                } else {
                                    //obtain first node
                                    Node child = node.getFirstChild();
                                    while (child != null) {
                                        if ("id".equals(child.getNodeName())) {
                                            // Item i fills slot i-1 because item 0 is the header;
                                            // with three items, items 1 and 2 fill slots 0 and 1.
                                            // The slot is chosen when the id child is read, so an
                                            // image_m_url that comes before the id in an item is
                                            // written to the slot of the previous id.
                                            nnn = i - 1;
                                            num[nnn] = 1;
                                            ids[nnn] = Integer.parseInt(child.getTextContent());
                                        }
                                        if ("image_m_url".equals(child.getNodeName())) {
                                            image_m_urls[nnn] = child.getTextContent();
                                        }

                                        //Move to next node
                                        child = child.getNextSibling();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    XmlError = res.getString(R.string.error) + ": " + conn.getResponseMessage() + " . Error Code : " + response;
                }
                conn.disconnect();
            }
        } catch (IOException e) {
            // An IOException is turned into XmlError so that onPostExecute shows it, and finally
            // closes the response stream in every case.
            XmlError = res.getString(R.string.error) + ": " + e.getMessage();
            e.printStackTrace();
        } finally {
            if (inputstream != null) {
                inputstream.close();
            }
        }
    }
}
