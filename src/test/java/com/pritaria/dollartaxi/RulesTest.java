package com.pritaria.dollartaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.pritaria.dollartaxi.model.RecentJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The error paths and branches that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends DispatchTestBase {

    @Test
    public void failedCallsLeaveTheScreenAsItWas() throws Exception {
        // a SOAP fault: the picked address is not the rider's (another customer's address 21)
        Intent next = continueWith(startMain().get(), "5551230001");
        List<RecentJob> stale = new ArrayList<>((List<RecentJob>) next.getSerializableExtra("recent_jobs"));
        // The server answers Client_RequestTaxi with an IllegalArgumentException, sent as a 500
        // SOAP fault, when the address's customer differs from pkCustomer.
        stale.get(0).setAddressID("21");
        next.putExtra("recent_jobs", (java.io.Serializable) stale);
        ExistingCustomerActivity screen = Robolectric.buildActivity(ExistingCustomerActivity.class, next).setup().get();
        requestFirstAddress(screen);
        // The progress dialog is taken right after the request is sent; once it is hidden, the
        // call has finished.
        Dialog progress = ShadowDialog.getLatestDialog();
        settle(() -> !progress.isShowing());
        assertEquals(screen.getString(R.string.request_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // A job row always carries <Results>, so its absence means no job was created for this
        // number.
        assertFalse(jobAtServer("5551230001").contains("<Results>"));

        // no server: the start screen keeps no company settings
        server.stop();
        // clear() drops the contact_no and webservice_url that the earlier start stored; without
        // it, the asserts below would see the old values.
        prefs().edit().clear().putString("company_service_url", url()).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog companyProgress = ShadowDialog.getLatestDialog();
        settle(() -> !companyProgress.isShowing());
        assertFalse(prefs().contains("contact_no"));
        assertFalse(prefs().contains("webservice_url"));
    }

    @Test
    public void cancelBeforeTheFirstPollIsRefused() throws Exception {
        // the booking reply carries no job id: the cancel is sent with a nil job
        Intent next = continueWith(startMain().get(), "5551230001");
        ExistingCustomerActivity booking = Robolectric.buildActivity(ExistingCustomerActivity.class, next).setup().get();
        requestFirstAddress(booking);
        CurrentJobActivity screen = Robolectric.buildActivity(CurrentJobActivity.class, nextStarted(booking)).setup().get();

        click(screen.findViewById(R.id.btnCancel));
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        settle(() -> "Unable to cancel".equals(ShadowToast.getTextOfLatestToast()));
        // The stub gives a new request status 4 and sets 7 on a cancel it finds, so an unchanged 4
        // shows nothing was cancelled.
        assertTrue(jobAtServer("5551230001").contains("<fkJobStatus>4</fkJobStatus>"));
    }

    @Test
    public void anEndedJobReturnsToTheStartAndStopsPolling() throws Exception {
        Intent next = continueWith(startMain().get(), "5551230003");
        CurrentJobActivity screen = Robolectric.buildActivity(CurrentJobActivity.class, next).setup().get();
        UpdateDriverGPS service = startPolling();

        // Calls the server's moveJob directly, the same change that GET /job?id=1002&status=9
        // makes.
        server.moveJob(Map.of("id", "1002", "status", "9"));
        settle(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        // The default of 0 means a missing key fails the check rather than passing it.
        assertEquals(9, prefs().getInt("current_job_status", 0));
    }

    /** Picks the first pickup address and confirms the request. */
    private static void requestFirstAddress(ExistingCustomerActivity screen) {
        pickAddress(screen, 0, R.id.okBtn);
        click(screen.findViewById(R.id.btnRequestTaxi));
        // The taxi request is sent only after the confirm dialog's OK, which must be the latest
        // dialog at this point.
        click(latestDialog().findViewById(R.id.btnOK));
    }
}
