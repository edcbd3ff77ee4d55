/*
 * Polls a SOAP service for the driver's current job on a repeating handler loop and turns each
 * reply into a notification and a broadcast. onStartCommand posts run, which starts an
 * UpdateDriverLocation task on the thread pool with the stored mobile number and then reposts
 * itself after Utility.INTERVAL_SIX_SECONDS, whether or not the network was available. The task's
 * background step calls Client_GetCurrentJob and parses the XML reply into CurrentJob objects. Its
 * UI-thread step compares the first job's status with the one saved in MyPrefs. The loop ends when
 * onDestroy clears the handler, which happens after stopSelf on status 7 or 9.
 */
package com.pritaria.dollartaxi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pritaria.dollartaxi.model.CurrentJob;
import com.pritaria.dollartaxi.utils.Utility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateDriverGPS extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private final static String TAG = "UpdateDriverGPS";

    private GoogleApiClient mGoogleApiClient;

    private LocationRequest mLocationRequest;
    private Location mLocation;

    private double lat;
    private double lon = 0;

    private Context ctx;

    private SharedPreferences sp;


    /**
     * Runs on the handler's looper. The repost at the end is unconditional, so the next poll is
     * scheduled even when the network check fails. The handler field is read only when run()
     * executes, so declaring it below this field does no harm.
     */
    Runnable run = new Runnable() {

        @Override
        public void run() {

            if (Utility.isNetworkAvailable(ctx)) {
                // webservice_url has no default here, so the task gets a null URL when the key is
                // absent, while the phone number falls back to "N/A". THREAD_POOL_EXECUTOR lets
                // polls overlap when one call takes longer than the repost interval.
                new UpdateDriverLocation(sp.getString("webservice_url", null)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sp.getString("mobile", "N/A"));
            } else {
                Utility.showToast(ctx, "No Network Available,Try Again");
            }
            handler.postDelayed(this, Utility.INTERVAL_SIX_SECONDS);
        }
    };

    /**
     * A Handler created without a looper binds to the thread that constructs the service, the main
     * thread, so run() and every repost execute there.
     */
    private Handler handler = new Handler();


    @Override
    public void onCreate() {
        super.onCreate();
        ctx = this;
        Log.d(TAG, "Service Created");
        // Loaded once here; run() and UpdateDriverLocation read webservice_url, mobile and
        // current_job_status through this field.
        sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
    }


    /**
     * Registers this service for connection callbacks and failures with the location API. build()
     * does not connect, and onConnectionSuspended calls connect() on this client, so this method
     * must have run before that callback arrives.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }


    /**
     * Returns true only when Play services reports SUCCESS. Otherwise it logs whether the error is
     * user-recoverable and returns false, without showing any resolution dialog.
     */
    private boolean checkPlayServices() {
        boolean out = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Utility.showLog(TAG, "Something went wrong with error code :" + resultCode);
            } else {
                Utility.showLog(TAG, "This device is not supported.");
            }
            out = false;
        }
        return out;
    }

    /**
     * Asks for high-accuracy updates at the Utility interval. The fastest interval bounds how
     * often updates may arrive when other requests run faster.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(Utility.UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setFastestInterval(Utility.FAST_INTERVAL_CEILING_IN_MILLISECONDS);
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        Utility.showLog(TAG, "Connected");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each start posts run once more. START_STICKY asks the system to recreate the service after
     * it is killed, and the intent, which is null on such a restart, is never read here.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        handler.post(run);

        return START_STICKY;
    }

    @Override
    public void onConnectionSuspended(int i) {
        mGoogleApiClient.connect();
    }

    /**
     * Keeps only the latest fix, replacing the previous one.
     */
    @Override
    public void onLocationChanged(Location location) {
        Utility.showLog(TAG, "onLocationChanged");
        mLocation = location;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service Destroyed");
        if (handler != null) {
            // A null token removes every pending post of run, which ends the polling loop. A task
            // that is already executing can still reach onPostExecute afterwards.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }


    /**
     * Inner, non-static class so onPostExecute can reach the service's sp, ctx, sendBroadcast and
     * stopSelf. It is executed with one parameter, the phone number, and yields null when the call
     * or the parse throws.
     */
    public class UpdateDriverLocation extends AsyncTask<String, List<CurrentJob>, List<CurrentJob>> {
        private final String TAG = "Update Driver Location";
        private final String SOAP_ACTION = "http://tempuri.org/Client_GetCurrentJob";
        private final String NAMESPACE = "http://tempuri.org/";
        private final String METHOD_NAME = "Client_GetCurrentJob";

        private String URL = null;

        private List<CurrentJob> jobList;

        public UpdateDriverLocation(String webService_URL) {
            this.URL = webService_URL;
            Log.d("Update WS URL", URL);
        }

        @Override
        protected List<CurrentJob> doInBackground(String... params) {

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("strCode", "YOUR_CLIENT_CODE");
            // params[0] is the mobile number that run() reads from MyPrefs.
            request.addProperty("telephone", params[0]);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);

            // dotNet switches ksoap2 to the encoding that .NET ASMX services expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE htp = new HttpTransportSE(URL);

            try {
                htp.call(SOAP_ACTION, envelope);
                // The reply is expected as a single primitive whose text is itself an XML
                // document. Any other response type throws ClassCastException, and the catch below
                // turns that into a null result.
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                jobList = parseXmlResponse(response.toString());


            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each poll creates a fresh task, so jobList is null unless parsing finished.
            return jobList;
        }

        @Override
        protected void onPostExecute(List<CurrentJob> result) {
            super.onPostExecute(result);
            if (result != null) {

                // The stored status defaults to 0 when none was saved yet. Example: stored 2,
                // first job's fkJobStatus "5", activity hidden. 2 != 5, so the cab-on-the-way
                // notification is sent and 5 is saved.
                int last_job_status = sp.getInt("current_job_status", 0);
                // an empty result keeps the last known status
                int current_job_status = result.size() > 0 ? Integer.parseInt(result.get(0).getJobStatus()) : last_job_status;

                // The saved status changes only while no activity is visible. A change seen while
                // the app is on screen is saved and notified on a later poll, once the app is
                // hidden, if the status still differs then.
                if (!MyApplication.isActivityVisible()) {
                    if (last_job_status != current_job_status) {
                        if (current_job_status == 5) {
                            Utility.sendNotification(ctx, getString(R.string.cab_on_theway_txt), result);

                        } else if (current_job_status == 6) {
                            Utility.sendNotification(ctx, getString(R.string.customer_pickedup_txt), result);

                        } else if (current_job_status == 4 || current_job_status == 2) {
                            Utility.sendNotification(ctx, getString(R.string.req_received_txt), result);

                        }
                        // Every change is saved, including values such as 3 that raise no
                        // notification, so a status notifies once until it changes again.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("current_job_status", current_job_status);
                        editor.apply();
                    }

                }

                // Sent on every parsed poll, whether or not the app is visible. Receivers find the
                // first CurrentJob, or null for an empty list, under job_status inside the
                // update_job_status bundle.
                Bundle bundle = new Bundle();
                Intent intent = new Intent();
                intent.setAction("com.pritaria.dollartaxi");
                if (result.size() > 0) {
                    bundle.putSerializable("job_status", result.get(0));
                } else {
                    bundle.putSerializable("job_status", null);
                }
                intent.putExtra("update_job_status", bundle);
                sendBroadcast(intent);
                // For an empty list current_job_status holds the stored value, so a stored 7 or 9
                // also stops the service. stopSelf leads to onDestroy, which removes the pending
                // run.
                if (current_job_status == 7 || current_job_status == 9) {
                    stopSelf();
                }

            }

        }

        /**
         * Builds one CurrentJob per Results element: its start tag creates the job, child tags
         * fill fields, and its end tag appends it. Tags match case-insensitively and unknown tags
         * are ignored. A child tag before any Results element, or a non-numeric coordinate,
         * throws, and the caller then returns null.
         */
        private List<CurrentJob> parseXmlResponse(String result) throws XmlPullParserException, IOException {
            Log.d(TAG, result);
            List<CurrentJob> jobList = null;
            CurrentJob model = null;

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(result));

            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_DOCUMENT) {
                    // The parser reports START_DOCUMENT first, so the list exists before any
                    // Results tag is handled.
                    jobList = new ArrayList<CurrentJob>();
                    Log.d(TAG, "Start document");
                } else if (eventType == XmlPullParser.START_TAG) {

                    String tag = xpp.getName();

                    if (tag.equalsIgnoreCase("Results")) {

                        model = new CurrentJob();

                    } else if (tag.equalsIgnoreCase("address1")) {

                        // nextText() returns the element's text and leaves the parser on its end
                        // tag, which xpp.next() below steps past. As a result, child end tags
                        // never reach the END_TAG branch.
                        model.setAddress(xpp.nextText());
                        Utility.showLog(TAG, model.getAddress());
                    } else if (xpp.getName().equalsIgnoreCase("addressName")) {

                        model.setAddressName(xpp.nextText());
                        Utility.showLog(TAG, model.getAddressName());
                    } else if (tag.equalsIgnoreCase("telephone1")) {

                        model.setTelephone(xpp.nextText());
                        Utility.showLog(TAG, model.getTelephone());
                    } else if (tag.equalsIgnoreCase("DriverFirstName")) {

                        model.setFirstName(xpp.nextText());
                        Utility.showLog(TAG, model.getFirstName());
                    } else if (tag.equalsIgnoreCase("DriverLastName")) {

                        model.setLastName(xpp.nextText());
                        Utility.showLog(TAG, model.getLastName());
                    } else if (tag.equalsIgnoreCase("pkJob")) {

                        model.setJobID(xpp.nextText());
                        Utility.showLog(TAG, model.getJobID());
                    } else if (tag.equalsIgnoreCase("fkJobStatus")) {

                        model.setJobStatus(xpp.nextText());
                        Utility.showLog(TAG, model.getJobStatus());
                    } else if (tag.equalsIgnoreCase("addressLatitude")) {

                        // Double.parseDouble throws NumberFormatException on empty or non-numeric
                        // text, which fails the whole parse.
                        model.setLatitude(Double.parseDouble(xpp.nextText()));
                        Utility.showLog(TAG, model.getLatitude() + "");
                    } else if (tag.equalsIgnoreCase("addressLongitude")) {

                        model.setLongitude(Double.parseDouble(xpp.nextText()));
                        Utility.showLog(TAG, model.getLongitude() + "");
                    } else if (tag.equalsIgnoreCase("comments")) {

                        model.setComments(xpp.nextText());
                        Utility.showLog(TAG, model.getComments());
                    } else if (tag.equalsIgnoreCase("driverLatitude")) {

                        model.setDriverLatitude(Double.parseDouble(xpp.nextText()));
                        Utility.showLog(TAG, model.getDriverLatitude() + "");
                    } else if (tag.equalsIgnoreCase("driverLongitude")) {

                        model.setDriverLongitude(Double.parseDouble(xpp.nextText()));
                        Utility.showLog(TAG, model.getDriverLongitude() + "");
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    Log.d(TAG, xpp.getName());
                    // A job is appended even when some child tags were absent; those fields are
                    // simply never set.
                    if (xpp.getName().equalsIgnoreCase("Results")) {
                        jobList.add(model);
                    }

                }
                eventType = xpp.next();
            }
            return jobList;
        }
    }
}
