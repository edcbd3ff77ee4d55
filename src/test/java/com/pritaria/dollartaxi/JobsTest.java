/*
 * Drives the app under Robolectric against the DispatchServer that DispatchTestBase starts for
 * each test, one test per rider journey. Each test starts at the start screen, types a number and
 * follows the intent it leads to. Jobs change on the server through server.moveJob, and the
 * screens and the polling service see a change only after settle has let the main looper and the
 * background tasks run. Private helpers book a job on the server directly, open the current-job
 * screen, read the latest polled job and read a view's background resource.
 */
package com.pritaria.dollartaxi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pritaria.dollartaxi.model.CurrentJob;
import com.pritaria.dollartaxi.model.RecentJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import maps.ShadowMapFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job, each from the job's start, against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends DispatchTestBase {

    /**
     * The seeded rider who starts without a job; bookAtServer gives it one, after which Continue
     * with this number opens the current-job screen instead of the existing-customer one.
     */
    private static final String CUSTOMER_WITHOUT_JOB = "5551230001";

    @Test
    public void startScreenShowsTheCompanyAndStoresItsSettings() throws Exception {
        MainActivity main = startMain().get();

        // The title shows the contact number in US format, while the saved contact_no holds the
        // bare ten digits.
        assertEquals("Metro Taxi (555) 867-5309", ((Toolbar) main.findViewById(R.id.toolBar)).getTitle().toString());
        assertEquals(url(), prefs().getString("webservice_url", null));
        assertEquals("5558675309", prefs().getString("contact_no", null));
        // Coordinates are saved as text, so these compare strings such as "-74.006", not doubles.
        assertEquals("40.7128", prefs().getString("company_latitude", null));
        assertEquals("-74.006", prefs().getString("company_longitude", null));
        ImageView logo = main.findViewById(R.id.ivCompanyLogo);
        // The logo arrives in the background; settle fails the test if no drawable is set within
        // its 300 rounds.
        settle(() -> logo.getDrawable() != null);
    }

    @Test
    public void spanishIsShownAtOnceAndKeptAfterContinue() throws Exception {
        MainActivity main = startMain().get();
        ((Spinner) main.findViewById(R.id.spinLanguage)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Idioma", ((TextView) main.findViewById(R.id.tvLanguage)).getText().toString());
        assertEquals("Número de móvil", ((TextView) main.findViewById(R.id.tvMobile)).getText().toString());

        Intent next = continueWith(main, "5551239999");
        assertEquals(1, prefs().getInt("language", 0));
        // Switching the device qualifiers back to English shows that the next screen takes Spanish
        // from the saved language index 1, not from the device locale.
        RuntimeEnvironment.setQualifiers("en");
        NewCustomerActivity screen = Robolectric.buildActivity(NewCustomerActivity.class, next).setup().get();
        assertEquals("Llamar", ((Button) screen.findViewById(R.id.btnCallTaxi)).getText().toString());
    }

    @Test
    public void phoneNumberIsPrefilledCheckedAndSaved() throws Exception {
        // With the phone permission granted and a line number that carries country code 1, the
        // start screen prefills the field without the leading 1, e.g. "15551230001" as "(555)
        // 123-0001".
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("15551230001");
        MainActivity main = startMain().get();
        EditText phone = main.findViewById(R.id.etMobile);
        assertEquals("(555) 123-0001", phone.getText().toString());

        // Both an empty and a three-digit number are refused with the mobile hint as the field's
        // error and no screen started; the error is cleared before each try so that an earlier
        // error cannot satisfy the check.
        for (String refused : new String[]{"", "123"}) {
            phone.setText(refused);
            phone.setError(null);
            click(main.findViewById(R.id.btnContinue));
            assertEquals(main.getString(R.string.mobile_hint), String.valueOf(phone.getError()));
        }
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        phone.setText("(555) 123-0001");
        phone.setError(null);
        main.findViewById(R.id.btnContinue).performClick();
        // Read right after the click without running the looper, so the number is saved in the
        // click itself and stripped of formatting to ten digits.
        assertEquals("5551230001", prefs().getString("mobile", null));
        nextStarted(main);
        assertEquals(null, phone.getError());
    }

    @Test
    public void theRiderIsFoundByNumber() throws Exception {
        MainActivity main = startMain().get();

        // A rider with a current job reaches CurrentJobActivity with its jobs in
        // "current_job_info", and the job's status, 5 here, is saved as current_job_status.
        Intent active = continueWith(main, "5551230003");
        assertEquals(CurrentJobActivity.class.getName(), active.getComponent().getClassName());
        List<CurrentJob> jobs = (List<CurrentJob>) active.getSerializableExtra("current_job_info");
        assertEquals("1002", jobs.get(0).getJobID());
        assertEquals(5, prefs().getInt("current_job_status", 0));

        // the only job of this number is completed: its pickup addresses are offered
        Intent known = continueWith(main, "5551230002");
        assertEquals(ExistingCustomerActivity.class.getName(), known.getComponent().getClassName());
        List<RecentJob> recent = (List<RecentJob>) known.getSerializableExtra("recent_jobs");
        assertEquals("21", recent.get(0).getAddressID());

        // A number the server does not know leads to NewCustomerActivity.
        Intent unknown = continueWith(main, "5551239999");
        assertEquals(NewCustomerActivity.class.getName(), unknown.getComponent().getClassName());
    }

    @Test
    public void newRiderCanCallTheCompanyOrCancel() throws Exception {
        Intent next = continueWith(startMain().get(), "5551239999");
        NewCustomerActivity screen = Robolectric.buildActivity(NewCustomerActivity.class, next).setup().get();
        assertEquals(screen.getString(R.string.no_customer_txt),
                ((TextView) screen.findViewById(R.id.tvNoCustomerData)).getText().toString());

        // Calling the taxi dials the contact number the start screen saved, as a direct
        // ACTION_CALL.
        click(screen.findViewById(R.id.btnCallTaxi));
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5558675309", call.getDataString());

        click(screen.findViewById(R.id.btnCancel));
        assertEquals(screen.getString(R.string.cancel_prompt_msg), message(latestDialog()));
        // Confirming the cancel prompt finishes the screen and returns to MainActivity.
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void bookingATaxi() throws Exception {
        Intent next = continueWith(startMain().get(), CUSTOMER_WITHOUT_JOB);
        ExistingCustomerActivity screen = Robolectric.buildActivity(ExistingCustomerActivity.class, next).setup().get();

        // Requesting before any pickup is chosen only shows a prompt to choose one.
        click(screen.findViewById(R.id.btnRequestTaxi));
        assertEquals(screen.getString(R.string.choose_pickup_location), message(latestDialog()));
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);

        // Row 1 with OK sets the pickup text to the address's name, a blank line and the address,
        // and fills the comments stored with that address.
        pickAddress(screen, 1, R.id.okBtn);
        TextView pickup = screen.findViewById(R.id.tvPickupLocation);
        assertEquals("Work\n\n400 Market Ave, Springfield", pickup.getText().toString());
        TextView comments = screen.findViewById(R.id.tvComments);
        assertEquals("Wait at the lobby", comments.getText().toString());

        // another row picked, then Cancel: the earlier pick stays
        pickAddress(screen, 0, R.id.cancelBtn);

        // The edited comment replaces the address's stored one for this booking; the server's copy
        // is checked after booking.
        click(screen.findViewById(R.id.btnEditComment));
        AlertDialog edit = latestDialog();
        ((EditText) edit.findViewById(R.id.etComment)).setText("Call on arrival");
        click(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Call on arrival", comments.getText().toString());

        // With a pickup chosen, Request shows a confirmation with the address alone, and its OK
        // books the job.
        click(screen.findViewById(R.id.btnRequestTaxi));
        AlertDialog confirm = latestDialog();
        assertEquals("400 Market Ave, Springfield",
                ((TextView) confirm.findViewById(R.id.tvAddressTitleResult)).getText().toString());
        click(confirm.findViewById(R.id.btnOK));

        Intent current = nextStarted(screen);
        assertEquals(CurrentJobActivity.class.getName(), current.getComponent().getClassName());
        // After booking, status 4 is saved locally and the server's job carries status 4, the
        // edited comment and the picked address's name.
        assertEquals(4, prefs().getInt("current_job_status", 0));
        String job = jobAtServer(CUSTOMER_WITHOUT_JOB);
        assertTrue(job, job.contains("<fkJobStatus>4</fkJobStatus>") && job.contains("<comments>Call on arrival</comments>")
                && job.contains("<addressName>Work</addressName>"));
    }

    @Test
    public void followingTheTaxi() throws Exception {
        // Booking directly on the server makes the start screen route this rider to the
        // current-job screen.
        String jobId = bookAtServer();
        CurrentJobActivity screen = openCurrentJob().get();
        // Robolectric only records the service start the screen asks for, so the service is built
        // and started here from that intent.
        startPolling();
        Button received = screen.findViewById(R.id.btnRequestReceived);
        Button onTheWay = screen.findViewById(R.id.btnCabWay);
        Button pickedUp = screen.findViewById(R.id.btnCustomerPicked);
        // At status 4 only the request-received step is green, and the first map marker sits at
        // the pickup.
        assertEquals(R.drawable.job_status_green, background(received));
        ShadowMapFragment map = Shadow.extract(screen.getFragmentManager().findFragmentById(R.id.mapFragment));
        assertEquals("12 Main St, Springfield", map.markers.get(0).title);
        assertEquals(new LatLng(40.715, -74.01), map.markers.get(0).position);
        // another app's broadcast with the same action and no job leaves the screen as it is
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        // A broadcast from another package with the app's action but no job extra must leave the
        // screen open.
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("com.pritaria.dollartaxi"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());

        // Status 5 with a driver's name and position greens the on-the-way step, resets the
        // received step, adds the taxi as a second marker, shows the driver's name, shows a toast
        // and vibrates for 2000 ms.
        server.moveJob(Map.of("id", jobId, "status", "5", "first", "Sam", "last", "Lee", "lat", "40.71", "lon", "-74.0"));
        settle(() -> background(onTheWay) == R.drawable.job_status_green);
        assertEquals(new LatLng(40.71, -74.0), map.markers.get(1).position);
        assertEquals(R.drawable.job_status_default, background(received));
        assertEquals("Driver: Sam Lee", ((Button) screen.findViewById(R.id.btnDriverName)).getText().toString());
        assertEquals("Your taxi is on the way", ShadowToast.getTextOfLatestToast());
        assertEquals(2000, shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // the driver moves on: the first poll that tells it moves the taxi marker
        server.moveJob(Map.of("id", jobId, "status", "5", "lat", "40.712", "lon", "-74.005"));
        // Waits until the service's latest broadcast carries the new latitude; idling afterwards
        // lets the screen handle it and move the taxi marker.
        settle(() -> polled().getDriverLatitude() == 40.712);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(40.712, -74.005), map.markers.get(1).position);

        server.moveJob(Map.of("id", jobId, "status", "6"));
        settle(() -> background(pickedUp) == R.drawable.job_status_green);
        // At status 6 the pickup marker is removed, leaving only the taxi at its last position,
        // and the cancel button is disabled.
        assertEquals(1, map.markers.size());
        assertEquals(new LatLng(40.712, -74.005), map.markers.get(0).position);
        assertFalse(screen.findViewById(R.id.btnCancel).isEnabled());

        server.moveJob(Map.of("id", jobId, "status", "1"));
        String completed = screen.getString(R.string.completed_taxi_status);
        // Status 1 brings up the completed dialog; latestDialog is null until any dialog has been
        // shown, hence the null check. Its OK returns to MainActivity.
        settle(() -> latestDialog() != null && completed.equals(message(latestDialog())));
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void cancellingATaxi() throws Exception {
        bookAtServer();
        CurrentJobActivity screen = openCurrentJob().get();

        // Cancel and its confirmation set the server's job to status 7, and the cancelled dialog
        // then leads back to MainActivity.
        click(screen.findViewById(R.id.btnCancel));
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        String cancelled = screen.getString(R.string.taxi_cancelled);
        settle(() -> cancelled.equals(message(latestDialog())));
        assertTrue(jobAtServer(CUSTOMER_WITHOUT_JOB).contains("<fkJobStatus>7</fkJobStatus>"));
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void pollingNotifiesWhileNoScreenIsVisibleAndStopsOnCancel() throws Exception {
        String jobId = bookAtServer();
        ActivityController<CurrentJobActivity> screen = openCurrentJob();
        UpdateDriverGPS service = startPolling();
        // Pausing the screen marks no screen as visible through MyApplication, so the service
        // reports the next status change as a notification.
        screen.pause().stop();

        server.moveJob(Map.of("id", jobId, "status", "5"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        settle(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Your taxi is on the way", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Metro Taxi", notification.extras.getString(Notification.EXTRA_TITLE));

        // The notification's tap intent opens CurrentJobActivity with the polled job, already at
        // the on-the-way step.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        CurrentJobActivity opened = Robolectric.buildActivity(CurrentJobActivity.class, tap).setup().get();
        assertEquals(R.drawable.job_status_green, background(opened.findViewById(R.id.btnCabWay)));

        // Status 7 makes the polling service stop itself.
        server.moveJob(Map.of("id", jobId, "status", "7"));
        settle(() -> shadowOf(service).isStoppedBySelf());
    }

    /** A taxi booked for the rider without a job, as the dispatcher holds it: status 4. */
    private String bookAtServer() {
        // Books for customer 1 at address 11 with an empty comment; replaceAll keeps only the
        // digits inside the reply's pkJob element.
        String job = server.answer("Client_RequestTaxi", Map.of("pkCustomer", "1", "intAddress", "11", "Comments", ""));
        return job.replaceAll(".*<pkJob>(\\d+)</pkJob>.*", "$1");
    }

    private ActivityController<CurrentJobActivity> openCurrentJob() throws InterruptedException {
        Intent next = continueWith(startMain().get(), CUSTOMER_WITHOUT_JOB);
        // Continue with the booked rider's number reaches CurrentJobActivity, and setup runs that
        // screen through create, start and resume.
        return Robolectric.buildActivity(CurrentJobActivity.class, next).setup();
    }

    /** The job in the polling service's latest broadcast. */
    private CurrentJob polled() {
        // The newest broadcast is the last one in the list; its job sits under "job_status" inside
        // the "update_job_status" bundle.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return (CurrentJob) sent.get(sent.size() - 1).getBundleExtra("update_job_status").getSerializable("job_status");
    }

    private static int background(android.view.View view) {
        // Compares backgrounds by the drawable resource they were created from, e.g.
        // job_status_green.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
