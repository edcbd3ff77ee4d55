/*
 * Books a taxi through the Client_RequestTaxi SOAP operation while a blocking progress dialog is
 * shown, then reports the resulting job to ExistingCustomerActivity.taxiStatus. The task needs
 * three string arguments, in order: customer id, address id and comments. onPreExecute shows the
 * dialog, and doInBackground makes the call and parses the XML text of the SOAP primitive reply
 * into CurrentJob objects. onPostExecute closes the dialog before it calls the activity. A
 * non-empty list reaches the activity only when the call and the parse both succeed.
 */
package com.pritaria.dollartaxi.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.dollartaxi.ExistingCustomerActivity;
import com.pritaria.dollartaxi.R;
import com.pritaria.dollartaxi.model.CurrentJob;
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

public class RequestTaxi extends
		AsyncTask<String, List<CurrentJob>, List<CurrentJob>> {

	private ProgressDialog pd;
	private final String TAG = "Client_RequestTaxi";
	private final String SOAP_ACTION = "http://tempuri.org/Client_RequestTaxi";
	private final String NAMESPACE = "http://tempuri.org/";
	private final String METHOD_NAME = "Client_RequestTaxi";
	private SharedPreferences sp;
	private ExistingCustomerActivity mActivity;
	private List<CurrentJob> jobList;
	private Context context;

	public RequestTaxi(Context ctx, ExistingCustomerActivity mAct) {
		sp = ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		this.mActivity = mAct;
		this.context = ctx;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is built on the UI thread and kept in pd so onPostExecute can close it.
		// Because it cannot be cancelled, it stays on screen until the task finishes.
		pd = new ProgressDialog(context);
		pd.setMessage(context
				.getString(R.string.request_new_taxi_pleaseWait));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
	}

	@Override
	protected List<CurrentJob> doInBackground(String... params) {
		// The caller must pass at least three arguments. With fewer, these reads throw before the
		// try block.
		Utility.showLog(TAG, params[0]);
		Utility.showLog(TAG, params[1]);
		Utility.showLog(TAG, params[2]);
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		request.addProperty("strCode", "YOUR_CLIENT_CODE");
		// The arguments map in order: params[0] to pkCustomer, params[1] to intAddress and
		// params[2] to Comments.
		request.addProperty("pkCustomer", params[0]);
		request.addProperty("intAddress", params[1]);
		request.addProperty("Comments", params[2]);
		// dotNet makes ksoap2 encode the body the way .NET ASMX services expect.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE htp = new HttpTransportSE(sp.getString(
				"webservice_url", "N/A"));
		ArrayList<HeaderProperty> headerPropertyArrayList = new ArrayList<HeaderProperty>();
		// Connection: close asks the server not to keep the HTTP connection open after the reply.
		headerPropertyArrayList
				.add(new HeaderProperty("Connection", "close"));
		// A failed call or parse leaves jobList null, which the activity reports as a failure.
		try {
			htp.call(SOAP_ACTION, envelope, headerPropertyArrayList);
			SoapPrimitive response;
			// A reply that is not a SOAP primitive fails this cast and lands in the catch.
			response = (SoapPrimitive) envelope.getResponse();
			jobList = parseXmlResponse(response.toString());
			Utility.showLog(TAG, jobList.toString());
		} catch (Exception e) {
			e.printStackTrace();
			// Appending "" turns a null message into the text "null", so a string is always
			// logged.
			Utility.showLog(TAG, e.getLocalizedMessage() + "");
		}
		return jobList;
	}

	@Override
	protected void onPostExecute(List<CurrentJob> result) {
		super.onPostExecute(result);
		Utility.dismissDialog(TAG, pd);
		// After the dialog is closed: a failed call, and an empty list, reach taxiStatus as null.
		if (result != null) {
			if (result.size() > 0)
				mActivity.taxiStatus(result);
			else
				mActivity.taxiStatus(null);
		} else
			mActivity.taxiStatus(null);
	}

	/**
	 * Returns one CurrentJob per Results element, in document order, or an empty list when none
	 * appear, because the list is created at START_DOCUMENT. Nine tags are read by local name,
	 * ignoring case, and the job id and driver coordinates are not set here. A non-numeric address
	 * coordinate makes Double.parseDouble throw NumberFormatException, so doInBackground returns
	 * null.
	 */
	private List<CurrentJob> parseXmlResponse(String result)
			throws XmlPullParserException, IOException {
		Log.d(TAG, result);
		List<CurrentJob> jobList = null;
		int eventType;
		CurrentJob model = null;

		// create a pull parser instance
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		// provide the response string as input to the parser
		xpp.setInput(new StringReader(result));

		eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {

			if (eventType == XmlPullParser.START_DOCUMENT) {
				jobList = new ArrayList<CurrentJob>();
				Log.d(TAG, "Start document");
			} else if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				if (tag.equalsIgnoreCase("Results")) {
					// Each Results open tag starts a new model, which the field tags that follow
					// fill in.
					model = new CurrentJob();
				} else if (tag.equalsIgnoreCase("address1")) {
					// nextText leaves the parser on the end tag, which the xpp.next() at the
					// bottom of the loop steps past.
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
				} else if (tag.equalsIgnoreCase("fkJobStatus")) {
					model.setJobStatus(xpp.nextText());
					Utility.showLog(TAG, model.getJobStatus());
				} else if (tag.equalsIgnoreCase("addressLatitude")) {
					model.setLatitude(Double.parseDouble(xpp.nextText()));
					Utility.showLog(TAG, "" + model.getLatitude());
				} else if (tag.equalsIgnoreCase("addressLongitude")) {
					model.setLongitude(Double.parseDouble(xpp.nextText()));
					Utility.showLog(TAG, "" + model.getLongitude());
				} else if (tag.equalsIgnoreCase("comments")) {
					model.setComments(xpp.nextText());
					Utility.showLog(TAG, model.getComments());
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				Log.d(TAG, xpp.getName());
				// The job joins the list only when its Results element closes.
				if (xpp.getName().equalsIgnoreCase("Results")) {
					jobList.add(model);
				}
			}
			eventType = xpp.next();
		}

		return jobList;

	}

}
