/*
 * Fetches the company record named by R.string.app_name from a SOAP dispatch service and hands it
 * to MainActivity. A non-cancelable spinner covers the call. The background step picks the
 * transport from the stored counter, calls GetCompanyInfo, and parses each table element of the
 * XML reply into a CModel. onPostExecute passes a non-empty list to updateCompanyInfo and resets
 * counter to 0 whenever a reply was parsed. A null result, from any exception, only shows a
 * request_failed toast.
 */
package com.pritaria.dollartaxi.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.dollartaxi.MainActivity;
import com.pritaria.dollartaxi.R;
import com.pritaria.dollartaxi.model.CModel;
import com.pritaria.dollartaxi.utils.Utility;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fetches company info for this app's name from a fixed endpoint. The endpoint is chosen by the
 * stored "counter" value; a "company_service_url" in MyPrefs replaces either one.
 */
public class GetCompany extends AsyncTask<Void, List<CModel>, List<CModel>> {


    private final String TAG = "GetCompany";

    private final String URL_01 = "https://primary.example/webService/DispatchService.asmx";
    private final String URL_02 = "https://backup.example/webService/DispatchService.asmx";
    private final String SOAP_ACTION = "http://tempuri.org/GetCompanyInfo";
    private final String NAMESPACE = "http://tempuri.org/";
    private final String METHOD_NAME = "GetCompanyInfo";

    private SharedPreferences sp;
    private ProgressDialog pd;

    private List<CModel> dataList;
    private MainActivity mActivity;
    private Context context;

    /**
     * The context supplies MyPrefs, the app name and the dialog host, so it should be an activity
     * context.
     */
    public GetCompany(Context ctx, MainActivity ob) {
        sp = ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        this.mActivity = ob;
        context = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new ProgressDialog(context);
        pd.setMessage(context.getString(R.string.pleaseWait));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();
    }

    @Override
    protected List<CModel> doInBackground(Void... params) {
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);

        request.addProperty("strCode", "YOUR_CLIENT_CODE");
        // The record is looked up by the app's display name, so changing R.string.app_name changes
        // which company is requested.
        request.addProperty("strCompanyName", context.getString(R.string.app_name));

        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        // the stored counter selects the primary or the fallback endpoint
        HttpTransportSE htp = null;
        // counter is read again for the next branch. Any value other than 0 or 1 leaves htp null,
        // so the call below throws inside the try and the task ends with a null result.
        if (sp.getInt("counter", 0) == 0) {
            htp = new HttpTransportSE(sp.getString("company_service_url", URL_01));
        } else if (sp.getInt("counter", 0) == 1) {
            htp = new HttpTransportSE(sp.getString("company_service_url", URL_02));
        }
        ArrayList<HeaderProperty> headerPropertyArrayList = new ArrayList<HeaderProperty>();
        // Connection: close asks the server to close the HTTP connection after this single
        // request.
        headerPropertyArrayList.add(new HeaderProperty("Connection", "close"));

        try {
            htp.call(SOAP_ACTION, envelope, headerPropertyArrayList);
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            dataList = parseXmlResponse(response.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Utility.showLog(TAG, e.getLocalizedMessage());
        }

        // Logs the counter that chose the endpoint; it is reset only in onPostExecute.
        Utility.showLog(TAG, "Counter =" + sp.getInt("counter", 0));
        return dataList;

    }

    @Override
    protected void onPostExecute(List<CModel> result) {
        super.onPostExecute(result);
        Utility.dismissDialog(TAG, pd);

        if (result != null) {

            // An empty list, meaning the reply held no table element, still counts as a reply: the
            // activity is not called, but counter is reset.
            if (result.size() > 0) {
                mActivity.updateCompanyInfo(result);
            }

            // Resetting to 0 makes the next run start from URL_01, or the stored override, again.
            sp.edit().putInt("counter", 0).apply();
        } else
            Utility.showToast(context, context.getString(R.string.request_failed));

    }


    /**
     * One CModel per table element: its start tag creates the model, child tags fill fields, and
     * its end tag appends it, with tags matched case-insensitively. The assert lines are checked
     * only when Java assertions are enabled. Without them, a child tag before any table fails with
     * NullPointerException, which doInBackground catches before returning null.
     */
    private List<CModel> parseXmlResponse(String result) throws XmlPullParserException, IOException {
        Log.d(TAG, result);
        List<CModel> cList = null;
        CModel model = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(result));

        int eventType = xpp.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {

            if (eventType == XmlPullParser.START_DOCUMENT) {
                cList = new ArrayList<CModel>();
                Log.d(TAG, "Start document");
            } else if (eventType == XmlPullParser.START_TAG) {
                String tag = xpp.getName();

                if (tag.equalsIgnoreCase("table")) {
                    model = new CModel();
                } else if (tag.equalsIgnoreCase("companyName")) {
                    assert model != null;
                    // nextText() leaves the parser on this element's end tag, so the END_TAG
                    // branch sees only ends of elements whose text was not read, such as table.
                    model.setCompanyName(xpp.nextText());
                    Utility.showLog(TAG, model.getCompanyName());
                } else if (xpp.getName().equalsIgnoreCase("WebServiceURL")) {
                    assert model != null;
                    model.setCompanyURL(xpp.nextText());
                    Utility.showLog(TAG, model.getCompanyURL());
                } else if (tag.equalsIgnoreCase("companyLatitude")) {
                    assert model != null;
                    // companyLatitude and companyLongitude must be numeric text;
                    // Double.parseDouble throws on anything else, and the whole result becomes
                    // null.
                    model.setCompanyLatitude(Double.parseDouble(xpp.nextText()));
                    Utility.showLog(TAG, model.getCompanyLatitude() + "");
                } else if (tag.equalsIgnoreCase("companyLongitude")) {
                    assert model != null;
                    model.setCompanyLongitude(Double.parseDouble(xpp.nextText()));
                    Utility.showLog(TAG, model.getCompanyLongitude() + "");
                } else if (xpp.getName().equalsIgnoreCase("companyLogoURL")) {
                    assert model != null;
                    model.setCompanyLogo(xpp.nextText());
                    Utility.showLog(TAG, model.getCompanyLogo());
                } else if (tag.equalsIgnoreCase("contactNumber")) {
                    assert model != null;
                    model.setContactNumber(xpp.nextText());
                    Utility.showLog(TAG, model.getContactNumber());
                }


            } else if (eventType == XmlPullParser.END_TAG) {
                Log.d(TAG, xpp.getName());
                if (xpp.getName().equalsIgnoreCase("table")) {
                    assert cList != null;
                    // A model is appended even when some child tags were absent; those fields stay
                    // unset.
                    cList.add(model);
                }

            }
            eventType = xpp.next();
        }
        return cList;
    }

}
