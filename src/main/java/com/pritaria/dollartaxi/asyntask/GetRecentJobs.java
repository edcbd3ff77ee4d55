/*
 * Fetches the rider's recent jobs from the Client_GetRecentJobs SOAP operation and passes them to
 * MainActivity.updateRecentJobInfo. The telephone number given as the first argument is sent with
 * the request. The XML text of the SOAP primitive reply is then parsed into RecentJob objects, one
 * per Results element. If the call or the parse threw, onPostExecute on the UI thread shows a
 * failure toast instead. The endpoint comes from the webservice_url entry in the MyPrefs shared
 * preferences.
 */
package com.pritaria.dollartaxi.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.dollartaxi.MainActivity;
import com.pritaria.dollartaxi.R;
import com.pritaria.dollartaxi.model.RecentJob;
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

public class GetRecentJobs extends
		AsyncTask<String, List<RecentJob>, List<RecentJob>> {

	private ProgressDialog pd;
	private final String TAG = "GetRecentJobs";
	private final String SOAP_ACTION = "http://tempuri.org/Client_GetRecentJobs";
	private final String NAMESPACE = "http://tempuri.org/";
	private final String METHOD_NAME = "Client_GetRecentJobs";
	private SharedPreferences sp;
	private MainActivity mActivity;
	/**
	 * Stays null if anything in the try block of doInBackground throws. A parse that completes
	 * always yields a list, though the list may be empty.
	 */
	private List<RecentJob> recentJobList;
	private Context context;

	public GetRecentJobs(Context ctx, MainActivity mAct) {
		sp = ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		this.mActivity = mAct;
		this.context = ctx;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected List<RecentJob> doInBackground(String... params) {
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		request.addProperty("strCode", "YOUR_CLIENT_CODE");
		// params[0] is required. If it is missing, the task throws here, before the try block, so
		// the catch below never sees the error.
		request.addProperty("telephone", params[0]);
		// dotNet makes ksoap2 encode the body the way .NET ASMX services expect.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE htp = new HttpTransportSE(sp.getString(
				"webservice_url", "N/A"));
		ArrayList<HeaderProperty> headerPropertyArrayList = new ArrayList<HeaderProperty>();
		// Connection: close asks the server to drop the HTTP connection after this one reply.
		headerPropertyArrayList
				.add(new HeaderProperty("Connection", "close"));
		try {
			htp.call(SOAP_ACTION, envelope, headerPropertyArrayList);
			SoapPrimitive response;
			// A reply that is not a SOAP primitive fails this cast, and recentJobList stays null.
			response = (SoapPrimitive) envelope.getResponse();
			recentJobList = parseXmlResponse(response.toString());
			Utility.showLog(TAG, recentJobList.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Utility.showLog(TAG, e.getLocalizedMessage());
		}
		return recentJobList;
	}

	@Override
	protected void onPostExecute(List<RecentJob> result) {
		super.onPostExecute(result);
		// null means the call or parse failed, and the rider is told so. An empty list is reported
		// to the activity as null.
		if (result != null) {
			if (result.size() > 0)
				mActivity.updateRecentJobInfo(result);
			else
				mActivity.updateRecentJobInfo(null);
		} else
			Utility.showToast(context, context.getString(R.string.request_failed));
	}

	/**
	 * Returns one RecentJob per Results element, in document order. The list is created at
	 * START_DOCUMENT, so a reply with no Results gives an empty list. Six tags are read by local
	 * name, ignoring case: address1, name, telephone1, fkAddress, comments and pkCustomer. Any
	 * other tag is skipped. Here the address name is taken from a tag called name.
	 */
	private List<RecentJob> parseXmlResponse(String result)
			throws XmlPullParserException, IOException {
		Log.d(TAG, result);
		List<RecentJob> recentJobs = null;
		int eventType;
		RecentJob model = null;

		// create a pull parser instance
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		// provide the response string as input to the parser
		xpp.setInput(new StringReader(result));

		eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {

			if (eventType == XmlPullParser.START_DOCUMENT) {
				recentJobs = new ArrayList<RecentJob>();
				Log.d(TAG, "Start document");
			} else if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				if (tag.equalsIgnoreCase("Results")) {
					// A new model starts at each Results open tag, and every field read until its
					// close tag belongs to it.
					model = new RecentJob();
				} else if (tag.equalsIgnoreCase("address1")) {
					// nextText leaves the parser on the element's end tag, which the next
					// xpp.next() steps past.
					model.setAddress(xpp.nextText());
					Utility.showLog(TAG, model.getAddress());
				} else if (tag.equalsIgnoreCase("name")) {
					model.setAddressName(xpp.nextText());
					Utility.showLog(TAG, model.getAddressName());
				} else if (tag.equalsIgnoreCase("telephone1")) {
					model.setTelephone(xpp.nextText());
					Utility.showLog(TAG, model.getTelephone());
				} else if (tag.equalsIgnoreCase("fkAddress")) {
					model.setAddressID(xpp.nextText());
					Utility.showLog(TAG, model.getAddressID());
				} else if (tag.equalsIgnoreCase("comments")) {
					model.setComments(xpp.nextText());
					Utility.showLog(TAG, model.getComments());
				} else if (tag.equalsIgnoreCase("pkCustomer")) {
					model.setCustomerID(xpp.nextText());
					Utility.showLog(TAG, model.getCustomerID());
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				Log.d(TAG, xpp.getName());
				// The model is appended only when Results closes, so each job enters the list
				// once, with all of its fields set.
				if (xpp.getName().equalsIgnoreCase("Results")) {
					recentJobs.add(model);
				}
			}
			eventType = xpp.next();
		}

		return recentJobs;

	}

}
