/*
 * Fetches the rider's current taxi job from a SOAP web service in the background and hands it to
 * MainActivity. doInBackground sends the telephone number given as the first argument and gets
 * back an XML string inside a SOAP primitive. parseXmlResponse then turns each Results element in
 * that string into a CurrentJob. If the call or the parse throws, the jobList field stays null,
 * and onPostExecute on the UI thread either shows a failure toast or passes the jobs to the
 * activity. The endpoint URL is read from the MyPrefs shared preferences under webservice_url each
 * time the task runs.
 */
package com.pritaria.dollartaxi.asyntask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.pritaria.dollartaxi.MainActivity;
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

public class GetCurrentJob extends
		AsyncTask<String, List<CurrentJob>, List<CurrentJob>> {

	private ProgressDialog pd;
	private final String TAG = "GetCurrentJob";
	private final String SOAP_ACTION = "http://tempuri.org/Client_GetCurrentJob";
	private final String NAMESPACE = "http://tempuri.org/";
	private final String METHOD_NAME = "Client_GetCurrentJob";
	private SharedPreferences sp;
	private MainActivity mActivity;
	/**
	 * Holds the result of this run. It stays null when anything in the try block throws, and
	 * onPostExecute reads that null as a failure.
	 */
	private List<CurrentJob> jobList;
	private Context context;

	public GetCurrentJob(Context ctx, MainActivity mAct) {
		sp = ctx.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		this.mActivity = mAct;
		this.context = ctx;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected List<CurrentJob> doInBackground(String... params) {
		// Builds a SOAP 1.1 request for Client_GetCurrentJob. The caller must pass at least one
		// argument, params[0], which is sent as telephone; called with none, this throws before
		// the try block and is not caught here.
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		request.addProperty("strCode", "YOUR_CLIENT_CODE");
		request.addProperty("telephone", params[0]);
		// dotNet makes ksoap2 encode the body the way .NET ASMX services expect.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE htp = new HttpTransportSE(sp.getString(
				"webservice_url", "N/A"));
		ArrayList<HeaderProperty> headerPropertyArrayList = new ArrayList<HeaderProperty>();
		// Connection: close asks the server not to keep the HTTP connection open after this single
		// reply.
		headerPropertyArrayList
				.add(new HeaderProperty("Connection", "close"));
		try {
			htp.call(SOAP_ACTION, envelope, headerPropertyArrayList);
			SoapPrimitive response;
			// The reply must be a single SOAP primitive whose text is an XML document. Any other
			// reply type fails the cast, and the catch below then leaves jobList null.
			response = (SoapPrimitive) envelope.getResponse();
			jobList = parseXmlResponse(response.toString());
			Utility.showLog(TAG, jobList.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Utility.showLog(TAG, e.getLocalizedMessage());
		}
		return jobList;
	}

	@Override
	protected void onPostExecute(List<CurrentJob> result) {
		super.onPostExecute(result);
		// A null result means the call or parse failed, and the rider is told so. An empty list is
		// passed on as null, so the activity sees "no job".
		if (result != null) {
			if (result.size() > 0)
				mActivity.updateCurrentJobInfo(result);
			else
				mActivity.updateCurrentJobInfo(null);
		} else
			Utility.showToast(context, context.getString(R.string.request_failed));
	}

	/**
	 * Walks the XML with a pull parser and returns one CurrentJob per Results element, in document
	 * order. Tags are matched by local name, ignoring case and nesting depth, and twelve field
	 * tags are read; any other tag is skipped. For example, a reply with two Results blocks gives
	 * a list of two, and a reply with none gives an empty list rather than null. Non-numeric text
	 * in a coordinate tag makes Double.parseDouble throw NumberFormatException, which reaches the
	 * catch in doInBackground.
	 */
	private List<CurrentJob> parseXmlResponse(String result)
			throws XmlPullParserException, IOException {
		Log.d(TAG, result);
		List<CurrentJob> jobList = null;
		int eventType;
		CurrentJob model = null;

		// create a pull parser instance
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespace awareness on, getName returns the local name without any prefix, so the
		// comparisons below do not depend on prefixes.
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		// provide the response string as input to the parser
		xpp.setInput(new StringReader(result));

		// A freshly set input starts at START_DOCUMENT, so the first pass of the loop creates the
		// list.
		eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {

			if (eventType == XmlPullParser.START_DOCUMENT) {
				jobList = new ArrayList<CurrentJob>();
				Log.d(TAG, "Start document");
			} else if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				if (tag.equalsIgnoreCase("Results")) {
					// Each Results start tag begins a new model, and every field tag read before
					// its end tag fills this job.
					model = new CurrentJob();
				} else if (tag.equalsIgnoreCase("address1")) {
					// nextText returns the element's text and leaves the parser on its end tag, so
					// the xpp.next() at the bottom of the loop moves past it.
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
				} else if (tag.equalsIgnoreCase("pkJob")) {
					model.setJobID(xpp.nextText());
					Utility.showLog(TAG, model.getJobID());
				} else if (tag.equalsIgnoreCase("driverLatitude")) {
					model.setDriverLatitude(Double.parseDouble(xpp.nextText()));
					Utility.showLog(TAG, "" + model.getDriverLatitude());
				} else if (tag.equalsIgnoreCase("driverLongitude")) {
					model.setDriverLongitude(Double.parseDouble(xpp.nextText()));
					Utility.showLog(TAG, "" + model.getDriverLongitude());
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				Log.d(TAG, xpp.getName());
				// A job is appended only when its Results element closes, after all of its fields
				// have been set.
				if (xpp.getName().equalsIgnoreCase("Results")) {
					jobList.add(model);
				}
			}
			eventType = xpp.next();
		}

		return jobList;

	}

}
