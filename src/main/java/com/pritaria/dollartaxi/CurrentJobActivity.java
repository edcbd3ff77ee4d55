/*
 * Shows the live state of one taxi job: three status buttons, the driver's name, and a map with
 * the pickup point and the moving taxi. The job arrives as a serialized list in the launching
 * intent. Later updates come as broadcasts, which only reach the activity between onResume and
 * onPause. Each update replaces the job held at index 0 of jobList, moves the taxi marker and,
 * when the status code changes, restyles the buttons and plays an alert. The end codes 1, 3, 7 and
 * 9 are written to SharedPreferences and send the user back to MainActivity.
 */
package com.pritaria.dollartaxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritaria.dollartaxi.asyntask.CancelJob;
import com.pritaria.dollartaxi.dialog.PopupDialog;
import com.pritaria.dollartaxi.model.CurrentJob;
import com.pritaria.dollartaxi.utils.Utility;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

@SuppressWarnings("deprecation")
public class CurrentJobActivity extends AppCompatActivity implements View.OnClickListener,
		OnMapReadyCallback {

	private static final String TAG = "CurrentJobActivity";

	/**
	 * Views and map state used by the update methods; gMap stays null until onMapReady runs, so
	 * map work is skipped before then.
	 */
	private Toolbar toolbar;
	private MapFragment mapFragment;
	private GoogleMap gMap;
	private SharedPreferences sp;
	private Button btnCancel, btnCall, btnDriverName, btnCustomerPicked,
			btnCabWay, btnReqReceived;
	private AudioManager audio;
	private MediaPlayer mp;
	private Vibrator vibrator;
	/**
	 * Only the element at index 0 is ever read; updateCurrentJobInfo replaces it with each
	 * incoming job.
	 */
	private List<CurrentJob> jobList;
	private TextView tvReqReceived, tvCabOnWay, tvCustomerPicked;
	private LinearLayout llCabStatus;
	/**
	 * Created once by updateMarker and then only moved, so repeated updates do not stack taxi
	 * icons.
	 */
	private Marker taxiMarker;
	private Marker locationMarker;

	BroadcastReceiver newJobReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// A missing "job_status" object is passed on as null, which makes updateCurrentJobInfo
			// close this screen.
			Bundle bundle = intent.getExtras().getBundle("update_job_status");
			if (bundle.getSerializable("job_status") != null)
				updateCurrentJobInfo(
						(CurrentJob) bundle.getSerializable("job_status"), 0.0,
						0.0);
			else
				updateCurrentJobInfo(null, 0.0, 0.0);
		}
	};

	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so updates are only handled while the screen
		// is in the foreground.
		unregisterReceiver(newJobReceiver);
		MyApplication.activityPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The permission argument means only senders holding that permission can deliver updates
		// to this receiver.
		registerReceiver(newJobReceiver, new IntentFilter(
				"com.pritaria.dollartaxi"), "com.pritaria.dollartaxi.permission.JOB_STATUS", null);
		MyApplication.activityResumed();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.current_job);

		// Must come first because setupToolBar also assigns sp, which the language check and
		// status logic below read.
		setupToolBar();

		// Stored language 0 selects English and any other value selects Spanish.
		if (sp.getInt("language", 0) == 0)
			Utility.updateLanguage(this, "en");
		else
			Utility.updateLanguage(this, "es");

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			jobList = (List<CurrentJob>) bundle
					.getSerializable("current_job_info");
			// The last saved status decides whether this job is still live; codes 1, 3, 7 and 9
			// mean it has already ended.
			int current_status = sp.getInt("current_job_status", 0);
            Utility.showLog(TAG,"Current Status :"+current_status);
			// An ended job sends the user to MainActivity. CLEAR_TOP removes activities above an
			// existing MainActivity in the back stack.
			if (current_status == 1 || current_status == 3
					|| current_status == 7 || current_status == 9) {
				finish();
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
                // A live job's status is saved so that a later launch can run the same check.
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("current_job_status",
                        Integer.parseInt(jobList.get(0).getJobStatus()));
                editor.commit();
			}
		}
		bindComponents();
		init();
		addListeners();

		// Starts the GPS update service only if it is not already running, so repeated launches do
		// not start it twice.
		if (!Utility.isMyServiceRunning(this, UpdateDriverGPS.class)) {

			Intent intent = new Intent(this, UpdateDriverGPS.class);
			startService(intent);
		}
	}

	private void setupToolBar() {

		sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		toolbar = findViewById(R.id.toolBar);

		// The title joins the app name to the formatted "contact_no" preference.
		toolbar.setTitle(getString(R.string.app_name)
				+ " "
				+ Utility.getFormattedMobileNumber(sp.getString("contact_no",
						null)));

		setSupportActionBar(toolbar);
	}

	private void addListeners() {

		btnCall.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}

	/**
	 * The sound plays only when the ringer is in normal mode, but the 2000 ms vibration runs in
	 * every ringer mode.
	 */
	private void playSound() {
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			mp = MediaPlayer.create(this, R.raw.news_intro);
			mp.start();

			// The player stops and releases itself when the clip ends, so each call creates and
			// frees its own instance.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {

					if (mediaPlayer != null) {
						mediaPlayer.stop();
						mediaPlayer.release();
					}
				}
			});
		} else {
            Utility.showLog(TAG, "" + audio.getRingerMode());
		}
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(2000);
	}

	/**
	 * Sets the button labels in code from string resources, then shows the first job's status
	 * without sound (isUpdate false).
	 */
	private void init() {

		btnCustomerPicked.setText(getResources().getString(
				R.string.customer_pickedup_txt));
		btnReqReceived.setText(getResources()
				.getString(R.string.req_received_txt));
		btnCabWay
				.setText(getResources().getString(R.string.cab_on_theway_txt));
		btnCall.setText(getResources().getString(R.string.call_txt));
		btnCancel.setText(getResources().getString(R.string.cancel_txt));

		if (jobList.get(0).getFirstName() != null) {
			btnDriverName.setText(getString(R.string.driver_name_txt, jobList
					.get(0).getFirstName()
					+ " "
					+ jobList.get(0).getLastName()));
			btnDriverName.setVisibility(View.VISIBLE);
		} else
			btnDriverName.setVisibility(View.GONE);

		updateJobStatus(false, jobList.get(0));
	}

	private void updateMapView() {

	}

	/**
	 * Maps a status code onto the three buttons. Code 5 lights "cab on the way", codes 2 and 4
	 * light "request received", and code 6 lights "customer picked up" and disables cancel. Codes
	 * 1, 3, 7 and 9 close the screen.
	 */
	private void updateJobStatus(boolean isUpdate, CurrentJob jobs) {

		int job_status = Integer.parseInt(jobs.getJobStatus());
		// The alert is skipped for 2, 4, 7 and 9 and plays only for real updates, so the initial
		// display from init is silent.
		if (job_status != 2 && job_status != 4 && job_status != 7 && job_status != 9) {
			if (isUpdate)
				playSound();
		}
		if (jobs.getFirstName() != null) {
			btnDriverName.setText(getString(R.string.driver_name_txt, jobs
					.getFirstName() + " " + jobs.getLastName()));
			btnDriverName.setVisibility(View.VISIBLE);
		} else
			btnDriverName.setVisibility(View.GONE);

        if (job_status == 5) {
            btnCabWay.setBackgroundResource(R.drawable.job_status_green);
            btnCustomerPicked
                    .setBackgroundResource(R.drawable.job_status_default);
            btnReqReceived.setBackgroundResource(R.drawable.job_status_default);
            Utility.showToast(this, getString(R.string.cab_on_theway_txt));
            if (gMap != null) {
                updateMarker();
            }
            btnCancel.setEnabled(true);
        } else if (job_status == 4 || job_status == 2) {
            btnCabWay.setBackgroundResource(R.drawable.job_status_default);
            btnCustomerPicked
                    .setBackgroundResource(R.drawable.job_status_default);
            btnReqReceived.setBackgroundResource(R.drawable.job_status_green);
            btnCancel.setEnabled(true);
        } else if (job_status == 6) {
            btnCabWay.setBackgroundResource(R.drawable.job_status_default);
            btnCustomerPicked.setBackgroundResource(R.drawable.job_status_green);
            btnReqReceived.setBackgroundResource(R.drawable.job_status_default);
            Utility.showToast(this, getString(R.string.customer_pickedup_txt));
            btnCancel.setEnabled(false);
            // On pickup, all map markers are cleared and the taxi is redrawn at the driver's
            // position, which drops the pickup marker.
            if (gMap != null) {
                gMap.clear();
                updateDriverLocation(jobs.getDriverLatitude(),
                        jobs.getDriverLongitude());

            }
        } else if (job_status == 1 || job_status == 3 || job_status == 7
                || job_status == 9) {
            // The end status is saved with commit, so it is written before this screen finishes.
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("current_job_status", job_status);
            editor.commit();
            // Code 1 (completed) and code 7 (cancelled) wait for the user to confirm a dialog
            // before leaving; codes 3 and 9 leave at once.
            if (job_status == 1) {

                PopupDialog.showAlertDialog(this,
                        getString(R.string.completed_taxi_status),
                        getString(R.string.ok_txt), null,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                dialog.dismiss();
                                finish();
                                Intent intent = new Intent(CurrentJobActivity.this,
                                        MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }, null);

            } else if (job_status == 7) {

                PopupDialog.showAlertDialog(this,
                        getString(R.string.cancel_taxi_status),
                        getString(R.string.ok_txt), null,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                dialog.dismiss();
                                finish();
                                Intent intent = new Intent(CurrentJobActivity.this,
                                        MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }, null);
            } else {
                finish();
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
	}

	/**
	 * Handles one broadcast update. The old status is read before the list is cleared, so the
	 * comparison is between previous and new. For example, a move from 5 to 6 moves the marker and
	 * then calls updateJobStatus, which plays the alert. A repeated 5 only moves the marker. The
	 * lat and lon parameters are not used here.
	 */
	public void updateCurrentJobInfo(CurrentJob jobs, double lat, double lon) {

		if (jobs != null) {
			int status = Integer.parseInt(jobs.getJobStatus());
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("current_job_status", status);
			editor.apply();

			int job_status = Integer.parseInt(jobList.get(0).getJobStatus());
			if (jobList.size() > 0)
				jobList.clear();

			jobList.add(jobs);
			// The marker is refreshed before updateJobStatus so that updateMarker reads the new
			// job. updateMarker itself only acts for codes 5 and 6.
			if (status != 4 && status != 7 && status != 1 && gMap != null)
				updateMarker();
			if (status != job_status) {
				updateJobStatus(true, jobs);
			}
		} else {
			finish();
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Asks for the map asynchronously; onMapReady later fills gMap on the main thread.
	 */
	private void bindComponents() {

		mapFragment = (MapFragment) getFragmentManager().findFragmentById(
				R.id.mapFragment);
		mapFragment.getMapAsync(this);

		btnCancel = findViewById(R.id.btnCancel);

		btnCall = findViewById(R.id.btnCallTaxi);
		btnDriverName = findViewById(R.id.btnDriverName);
		btnCustomerPicked = findViewById(R.id.btnCustomerPicked);
		btnCabWay = findViewById(R.id.btnCabWay);
		btnReqReceived = findViewById(R.id.btnRequestReceived);
	}

	/**
	 * Shown a success flag: true shows a dialog whose OK returns to MainActivity, false shows a
	 * short toast and leaves the screen open.
	 */
	public void jobCancelled(boolean status) {

		if (status) {
			PopupDialog.showAlertDialog(this,
					getString(R.string.taxi_cancelled),
					getString(R.string.ok_txt), null,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
							finish();
							Intent intent = new Intent(CurrentJobActivity.this,
									MainActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}, null);
		} else
			Utility.showToast(this, "Unable to cancel");
	}

	// Back navigation is disabled on this screen.
	@Override
	public void onBackPressed() {

	}

	public void onClick(View v) {

		if (v == btnCall) {
			// ACTION_CALL dials at once without a chooser and needs the CALL_PHONE permission. The
			// number defaults to "NA" when no contact_no is stored.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ sp.getString("contact_no", "NA")));
			startActivity(intent);
		}

		if (v == btnCancel) {

			// The cancel request runs only after the user taps Yes. It goes on the thread pool
			// executor with the current job's ID.
			PopupDialog.showAlertDialog(this,
					getString(R.string.cancel_prompt_msg), "Yes", "No",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
							new CancelJob(CurrentJobActivity.this,
									CurrentJobActivity.this).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, jobList
											.get(0).getJobID());
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
						}
					});
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {

		gMap = googleMap;
		gMap.getUiSettings().setIndoorLevelPickerEnabled(true);
		gMap.getUiSettings().setCompassEnabled(true);
		gMap.getUiSettings().setMyLocationButtonEnabled(true);

		// Coordinates of 0.0 mean no pickup point was given. In that case the camera centres on
		// the company location from preferences instead.
		LatLng latLng = null;
		if (jobList.get(0).getLongitude() != 0.0
				&& jobList.get(0).getLatitude() != 0.0) {
			latLng = new LatLng(jobList.get(0).getLatitude(), jobList.get(0)
					.getLongitude());
		} else {
			latLng = new LatLng(getCompanyLatitude(), getCompanyLongitude());
		}

		if (jobList.get(0).getLatitude() != 0.0
				&& jobList.get(0).getLongitude() != 0.0) {

			// The green pickup marker is added only when both pickup coordinates are non-zero,
			// using the same test that chose latLng above.
			locationMarker = gMap.addMarker(new MarkerOptions()
					.position(latLng)
					.title(jobList.get(0).getAddress())
					.draggable(true)
					.icon(BitmapDescriptorFactory
							.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
			locationMarker.showInfoWindow();
		}

		// The camera jumps to the point, then animates to zoom level 15.
		gMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
		gMap.animateCamera(CameraUpdateFactory.zoomTo(15.0f));
	}

	private double getCompanyLatitude() {
		// The coordinate is stored as a string and parsed; if it is missing, the "0.0" default
		// gives 0.
		return Double.parseDouble(sp.getString("company_latitude", "0.0"));
	}

	private double getCompanyLongitude() {
		return Double.parseDouble(sp.getString("company_longitude", "0.0"));
	}

	/**
	 * Adds a new taxi marker and reassigns taxiMarker rather than moving the old one. It then
	 * centres on the driver at zoom level 14.
	 */
	private void updateDriverLocation(double lat, double lon) {

		LatLng latLng = new LatLng(lat, lon);
		taxiMarker = gMap.addMarker(new MarkerOptions().position(latLng)
				.draggable(true)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi)));

		gMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
		gMap.animateCamera(CameraUpdateFactory.zoomTo(14.0f));
	}

	/**
	 * Acts only for code 5 (cab on the way) and code 6 (picked up), reading the driver's position
	 * from the current job.
	 */
	private void updateMarker() {

		int jobStatus = Integer.parseInt(jobList.get(0).getJobStatus());
		if (jobStatus == 5 || jobStatus == 6) {
			double latitude = jobList.get(0).getDriverLatitude();
			double longitude = jobList.get(0).getDriverLongitude();

			if (taxiMarker == null) {

				Utility.showLog(TAG, "Marked Added");
				taxiMarker = gMap
						.addMarker(new MarkerOptions()
								.position(new LatLng(latitude, longitude))
								.draggable(true)
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.ic_taxi)));
			} else {
				taxiMarker.setPosition(new LatLng(latitude, longitude));
			}

			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			// Code 5 frames both pickup and taxi, while code 6 frames only the taxi. The builder
			// always holds at least the driver point, so build() has a point to work from.
			if (jobStatus == 5) {
				if (jobList.get(0).getLatitude() != 0.0
						&& jobList.get(0).getLongitude() != 0.0) {
					boundsBuilder.include(new LatLng(jobList.get(0)
							.getLatitude(), jobList.get(0).getLongitude()));
				}

				boundsBuilder.include(new LatLng(latitude, longitude));
			} else if (jobStatus == 6) {
				boundsBuilder.include(new LatLng(latitude, longitude));
			}

			LatLngBounds bounds = boundsBuilder.build();
			// A fit-to-bounds with 200 px padding is used only when code 5 has a pickup point. For
			// example, pickup (10.00, 20.00) and driver (10.01, 20.01) are both kept in view. The
			// other cases centre on the bounds' middle at zoom level 14.
			if (jobStatus == 6) {
				gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 14));
			} else {
				if (jobList.get(0).getLatitude() != 0.0
						&& jobList.get(0).getLongitude() != 0.0) {
					CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
							bounds, 200);
					gMap.animateCamera(cu);
				} else {
					gMap.animateCamera(CameraUpdateFactory
							.newLatLngZoom(bounds.getCenter(), 14));
				}
			}
		}
	}
}
