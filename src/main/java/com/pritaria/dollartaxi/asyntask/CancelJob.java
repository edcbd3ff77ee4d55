/*
 * Asks the dispatch SOAP service to cancel one job and reports the outcome to CurrentJobActivity.
 * A non-cancelable spinner appears before the call and is dismissed first in onPostExecute, so it
 * closes on every outcome. The background step sends Client_CancelTaxi with the job id passed to
 * execute and collects the text of each Result element. jobCancelled(true) follows only when at
 * least one Result was found.
 */
package com.pritaria.dollartaxi.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.dollartaxi.CurrentJobActivity;
import com.pritaria.dollartaxi.R;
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

public class CancelJob extends AsyncTask<String, List<String>, List<String>> {

    private final String TAG = "CancelJob";
    private final String SOAP_ACTION = "http://tempuri.org/Client_CancelTaxi";
    private final String NAMESPACE = "http://tempuri.org/";
    private final String METHOD_NAME = "Client_CancelTaxi";

    private SharedPreferences sp;
    private ProgressDialog pd;
    private List<String> resultList;
    private CurrentJobActivity mActivity;
    private Context context;

    /**
     * The context supplies MyPrefs, whose webservice_url is the endpoint. It also hosts the
     * progress dialog, so it should be an activity context.
     */
    public CancelJob(Context ctx, CurrentJobActivity ob) {
        sp = ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        this.mActivity = ob;
        context = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new ProgressDialog(context);
        pd.setMessage(context.getString(R.string.cancel_taxi_pleaseWait));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();
    }

    @Override
    protected List<String> doInBackground(String... params) {
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);

        request.addProperty("strCode", "YOUR_CLIENT_CODE");
        Utility.showLog(TAG, "" + params[0]);
        // params[0] is the job id, sent as intJob; no other parameter is read.
        request.addProperty("intJob", params[0]);

        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        // When no URL was stored, the literal "N/A" is used; it is not a valid URL, so the call
        // throws and the task reports failure.
        HttpTransportSE htp = new HttpTransportSE(sp.getString("webservice_url", "N/A"));
        ArrayList<HeaderProperty> headerPropertyArrayList = new ArrayList<HeaderProperty>();
        // Connection: close asks the server to close the HTTP connection after this single
        // request.
        headerPropertyArrayList.add(new HeaderProperty("Connection", "close"));

        try {
            htp.call(SOAP_ACTION, envelope, headerPropertyArrayList);
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            // On any exception resultList stays null.
            resultList = parseXmlResponse(response.toString());
            Utility.showLog(TAG, resultList.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Utility.showLog(TAG, e.getLocalizedMessage());
        }

        return resultList;

    }

    @Override
    protected void onPostExecute(List<String> result) {
        super.onPostExecute(result);

        Utility.dismissDialog(TAG, pd);

        // A null result means the call or parse failed, and the activity is told the cancel
        // failed.
        if(result!=null){

            // Success depends only on a Result element being present; its text is not examined.
            if (result.size()>0) {
                mActivity.jobCancelled(true);
            } else {
                mActivity.jobCancelled(false);
            }
        } else
            mActivity.jobCancelled(false);

    }

    /**
     * Collects the text of every Result element in document order, matching case-insensitively;
     * other tags are only logged. The list is created at START_DOCUMENT, so a reply without Result
     * elements yields an empty list rather than null.
     */
    private List<String> parseXmlResponse(String result) throws XmlPullParserException, IOException {
        Log.d(TAG, result);
        List<String> jobStatus = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(result));

        int eventType = xpp.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {

            if (eventType == XmlPullParser.START_DOCUMENT) {
                jobStatus = new ArrayList<String>();
                Log.d(TAG, "Start document");
            } else if (eventType == XmlPullParser.START_TAG) {
                if (xpp.getName().equalsIgnoreCase("Result")) {

                    jobStatus.add(xpp.nextText());
                    // Logs the first collected value each time, not the one just added.
                    Utility.showLog(TAG, jobStatus.get(0));
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                Log.d(TAG, xpp.getName());
                String tag = xpp.getName();
                Utility.showLog(TAG, tag);

            }
            eventType = xpp.next();
        }
        return jobStatus;
    }
}
