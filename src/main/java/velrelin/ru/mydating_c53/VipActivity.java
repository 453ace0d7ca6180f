/*
 * Sells VIP periods through Google Play in-app billing and then reports each purchase to a remote
 * server. onCreate binds the views, reads the stored session and starts the billing helper; once
 * setup succeeds, the inventory query consumes any owned item whose id equals SKU. submit stores
 * the chosen SKU and SKU_sum and launches the purchase flow. The Play result comes back through
 * onActivityResult, and then mPurchaseFinishedListener consumes the item and starts
 * DownloadPageTask. That task POSTs SKU, SKU_sum and session in the background, and its fields
 * XmlMessage and XmlSession are read again in onPostExecute.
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
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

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
 * Both the radio buttons and the billing listeners read and write the fields below, so their
 * values depend on the order of the user's clicks and the billing callbacks.
 */
public class VipActivity extends AppCompatActivity {


    TextView textView_vip_text;
    TextView textView_vip_text_price;

    TextView textView_text_price_80;
    TextView textView_text_price_200;
    TextView textView_text_price_400;
    TextView textView_text_price_650;

    RadioButton radioButton_vip30;
    RadioButton radioButton_vip90;
    RadioButton radioButton_vip180;
    RadioButton radioButton_vip365;

    ConnectivityManager myConnMgr;
    NetworkInfo networkinfo;

    Resources res;

    Intent intent_site;
    /**
     * Holds "vip" until submit runs; the inventory listener and the purchase listener both match
     * items against the current value.
     */
    String SKU = "vip";
    /**
     * Set by submit to 30, 90, 180 or 365, to match the chosen button, and sent as the "sum" form
     * field; it stays 0 until a purchase is submitted.
     */
    int SKU_sum = 0;

    /**
     * Written from the background thread by downloadOneUrl and read on the UI thread in
     * onPostExecute, which AsyncTask runs after doInBackground returns.
     */
    String XmlMessage = "";
    String XmlSession = "";

    SharedPreferences mSettings;
    /**
     * Session value read from the "APP_PREFERENCES" store in onCreate; it is empty when no value
     * has been stored.
     */
    String session = "";

    //Для покупок
    IabHelper mHelper;
    /**
     * Request code passed to launchPurchaseFlow, which lets mHelper.handleActivityResult recognise
     * the billing result in onActivityResult.
     */
    static final int REQUEST_CODE = 505;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        res=getResources();

        setTitle(getString(R.string.Ulutchit_pozicii));

        textView_vip_text=(TextView)findViewById(R.id.textView_vip_text);
        textView_vip_text.setText(Html.fromHtml(res.getString(R.string.Vip_text)));

        // Analytics runs only when the resource flag is exactly 1; any other value skips the
        // tracker.
        if (res.getInteger(R.integer.google_analytics_flag)==1) {
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            application.getDefaultTracker().setScreenName("");
        }

        textView_vip_text_price=(TextView)findViewById(R.id.textView_vip_text_price);

        radioButton_vip30=(RadioButton)findViewById(R.id.radioButton_vip30);
        radioButton_vip90=(RadioButton)findViewById(R.id.radioButton_vip90);
        radioButton_vip180=(RadioButton)findViewById(R.id.radioButton_vip180);
        radioButton_vip365=(RadioButton)findViewById(R.id.radioButton_vip365);

        //Проверяем соединение
        myConnMgr=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // A snapshot taken once here; the purchase listener later checks this same object instead
        // of asking for the network state again.
        networkinfo=myConnMgr.getActiveNetworkInfo();


        mSettings=getSharedPreferences("APP_PREFERENCES",MODE_PRIVATE);
        session=mSettings.getString("session","");

        //Авторизационый ключ в файле values
        String base64EncodedPublicKey=res.getString(R.string.google_rsa_key);

        //Создание объекта
        mHelper = new IabHelper(this,base64EncodedPublicKey);

        mHelper.enableDebugLogging(false);

        //Подготавливаем библиотеку для пользования
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("LOG", "Error auth library");
                }
            }
        });


        mHelper.enableDebugLogging(true);

        Log.d("TAG","Starting setup.");

        // The inventory query runs only from inside this listener after a successful setup,
        // because the helper has to finish setting up before it can be queried.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d("TAG","Setup finished.");

                if (!result.isSuccess()) {
                    Log.d("LOG","Problem setting up in-app billing: " + result);
                    return;
                }

                Log.d("TAG","Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });

    }

    /**
     * Click handler for the radio buttons: it shows the price string for whichever button is
     * checked, testing them in order from 30 to 365; if none is checked, the text stays as it was.
     */
    public void change(View view) {
        if (radioButton_vip30.isChecked()) {
            textView_vip_text_price.setText(res.getString(R.string.text_price_300));
        }
        else if (radioButton_vip90.isChecked()) {
            textView_vip_text_price.setText(res.getString(R.string.text_price_650));
        }
        else if (radioButton_vip180.isChecked()) {
            textView_vip_text_price.setText(res.getString(R.string.text_price_1000));
        }
        else if (radioButton_vip365.isChecked()) {
            textView_vip_text_price.setText(res.getString(R.string.text_price_1600));
        }
    }

    /**
     * Maps the checked button to a product id and day count, e.g. radioButton_vip90 gives SKU
     * "vip90" and SKU_sum 90, and then opens the Play purchase screen.
     */
    public void submit(View view) {
        if (radioButton_vip30.isChecked()) {
            SKU = "vip30";
            SKU_sum=30;
        }
        else if (radioButton_vip90.isChecked()) {
            SKU = "vip90";
            SKU_sum=90;
        }
        else if (radioButton_vip180.isChecked()) {
            SKU = "vip180";
            SKU_sum=180;
        }
        else if (radioButton_vip365.isChecked()) {
            SKU = "vip365";
            SKU_sum=365;
        }
        else {
            // With no button checked, a prompt is shown and the purchase flow does not start.
            Toast.makeText(getApplicationContext(), res.getString(R.string.Set_kollichestvo),Toast.LENGTH_SHORT).show();
            return;
        }

        // The result does not come back here; it arrives through onActivityResult and then
        // mPurchaseFinishedListener.
        mHelper.launchPurchaseFlow(this, SKU, REQUEST_CODE, mPurchaseFinishedListener);
    }

    //Метод Iab пакета
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            Log.d("TAG","Query inventory finished.");

            if (result.isFailure()) {
                Toast.makeText(getApplicationContext(), "Не удалось получить список купленных продуктов в магазине",Toast.LENGTH_LONG).show();
                return;
            }

            else {
                Log.d("TAG","Query inventory was successful and up - ok.");

                // Owned items must be consumed before the same SKU can be bought again; at startup
                // SKU is still "vip", so only an item with that id is consumed here.
                if (inventory.hasPurchase(SKU)) {
                    Log.d("TAG","Вернуть покупку.");
                    mHelper.consumeAsync(inventory.getPurchase(SKU), mConsumeFinishedListener);

                }
                else {
                    Log.d("TAG","Initial inventory query finished; enabling main UI.");
                }
            }
        }
    };

    /**
     * Shared by the inventory listener and the purchase listener; it only logs or shows a toast
     * and does not touch the server.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new  IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("TAG","Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                Log.d("TAG","Consumption successful. Provisioning.");
            }
            else {
                Log.d("TAG","Error while consuming: " + result);
                Toast.makeText(getApplicationContext(), "Error while consuming: " + result,Toast.LENGTH_LONG).show();
            }

            Log.d("TAG","End consumption flow.");
        }
    };


    /**
     * Handles the result of the flow started by submit; only an item whose id equals the current
     * SKU is consumed and reported to the server.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new  IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                Log.d("LOG", "BUY ERROR");
                Toast.makeText(getApplicationContext(), "Error purchasing: " + result,Toast.LENGTH_LONG).show();
                return;
            }
            else if (purchase.getSku().equals(SKU)) {
                Log.d("LOG", "Purchase successful.");
                // The consume call runs asynchronously, so the network check and the server
                // request below start without waiting for it to finish.
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                //Обновляем данные пользователя
                if (networkinfo == null || !networkinfo.isConnected()) {
                    Toast.makeText(getApplicationContext(), res.getString(R.string.no_internet) ,Toast.LENGTH_SHORT).show();
                    return;
                }

                // GlobalVars.test set to 1 sends the report to the beta host; any other value uses
                // the main host.
                if (GlobalVars.test==1) {
                    new DownloadPageTask().execute("http://beta124.site.example/api/dating/vip");
                }
                else {
                    new DownloadPageTask().execute("http://site.example/api/dating/vip");
                }

            }

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TAG", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The billing helper handles results carrying its request code; anything else goes to the
        // default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("TAG","onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public  void onDestroy() {
        super.onDestroy();

        Log.d("TAG","Destroying helper.");
        // The null check keeps onDestroy from failing if it runs again after the helper has been
        // cleared below.
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }

    //Обновление данных анкеты с удаленного сервера
    private void downloadOneUrl(String myurl) throws IOException, Exception {
        // Runs on the AsyncTask thread; it POSTs the purchase details and fills XmlMessage and
        // XmlSession from the first item element of the XML reply.
        InputStream is = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are in milliseconds, so 100000 allows 100 seconds each.
            conn.setReadTimeout(100000);
            conn.setConnectTimeout(100000);
            conn.setRequestMethod("POST");

            String dataurl = "";

            // The form body is built by appending; for the 90-day option it becomes
            // "&xml=1&gzip=1&session=<encoded>&sum=90&ukey=vip90".
            dataurl += "&xml=1";

            dataurl += "&gzip=1";


            dataurl += "&session=" + URLEncoder.encode(session, "UTF-8");
            dataurl += "&sum=" + URLEncoder.encode(String.valueOf(SKU_sum), "UTF-8");
            dataurl += "&ukey=" + URLEncoder.encode(String.valueOf(SKU), "UTF-8");

            Log.d("dataurl", dataurl);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            // Output has to be enabled before getOutputStream is called, or the body cannot be
            // written.
            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(dataurl);
            wr.flush();

            // Calling getResponseCode sends the request and waits for the status; any status other
            // than 200 leaves both Xml fields unchanged.
            int connresponse = conn.getResponseCode();
            if (connresponse == HttpURLConnection.HTTP_OK) {
                Log.d("xml", "http_ok");
                is = conn.getInputStream(); //Получаем  входящий потом

                //XML
                InputSource inputSrc = new InputSource(is);

                XPath xpath = XPathFactory.newInstance().newXPath();

                String expr = "//item";

                // XPath reads the response stream directly and returns every item element in
                // document order.
                NodeList nodes = (NodeList) xpath.evaluate(expr, inputSrc, XPathConstants.NODESET);


                if (nodes != null && nodes.getLength() > 0) {
                    Log.d("My", "obr");

                    for (int i = 0, len = nodes.getLength(); i < len; i++) {

                        Node node = nodes.item(i);

                        // Only the first item is read; its message and session children are
                        // copied, and a later child with the same name overwrites an earlier one.
                        if (i == 0) {
                            for (Node subchild = node.getFirstChild(); subchild != null; subchild = subchild.getNextSibling()) {

                                if ("message".equals(subchild.getNodeName())) {
                                    XmlMessage = subchild.getTextContent();
                                }
                                if ("session".equals(subchild.getNodeName())) {
                                    XmlSession = subchild.getTextContent();
                                    Log.d("session", XmlSession);
                                }
                            }

                        }

                    }
                }

            }

        } catch (java.io.IOException e) {
            // An I/O failure is only printed here, so onPostExecute still runs with whatever
            // values XmlMessage and XmlSession already held.
            e.printStackTrace();
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }


    //Обновление данных анкеты с удаленного сервера
    private class DownloadPageTask extends AsyncTask<String, Void, List<String>> {
        /**
         * Only the first URL is used; exceptions that are not IOExceptions, such as XPath errors,
         * are caught here.
         */
        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            try {
                downloadOneUrl(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always returns null, so onPostExecute receives a null list.
            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // An empty XmlSession, either because none was returned or because the request failed
            // before setting it, opens MainActivity with the "mainpage" extra set to 1.
            if (XmlSession.equals("")) {
                intent_site = new Intent(VipActivity.this, MainActivity.class);
                intent_site.putExtra("mainpage", 1);
                startActivity(intent_site);
            }

            // This toast is shown after every request, whether or not the server replied
            // successfully.
            Toast.makeText(getApplicationContext(), res.getString(R.string.Your_anket_vip) ,Toast.LENGTH_LONG).show();
            Log.d("up ok","ok");
        }

    }




}
