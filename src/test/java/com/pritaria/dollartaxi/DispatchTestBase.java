package com.pritaria.dollartaxi;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the dispatch stand-in for each test and drives the app as a rider would. */
public abstract class DispatchTestBase {

    protected DispatchServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new DispatchServer(0, Paths.get("stubs/dispatch/seed.txt"));
        app = RuntimeEnvironment.getApplication();
        prefs().edit().putString("company_service_url", url()).commit();
        // the phone's media stack: the notification tone can be played
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String url() {
        return "http://127.0.0.1:" + server.port() + "/webService/DispatchService.asmx";
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    /** Runs the main looper and lets the background tasks finish until the condition holds. */
    protected static void settle(BooleanSupplier condition) throws InterruptedException {
        boolean reached = condition.getAsBoolean();
        for (int i = 0; i < 300 && !reached; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // real time for the background tasks (Thread.sleep is on the fake clock here)
            TimeUnit.MILLISECONDS.sleep(20);
            reached = condition.getAsBoolean();
        }
        assertTrue("condition not reached", reached);
    }

    protected ActivityController<MainActivity> startMain() throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle(() -> prefs().contains("contact_no"));
        // the system's permission prompt for the line number
        while (shadowOf(main.get()).getNextStartedActivity() != null) ;
        return main;
    }

    /** Types the number on the start screen, presses Continue and waits for the next screen. */
    protected Intent continueWith(MainActivity main, String number) throws InterruptedException {
        ((EditText) main.findViewById(R.id.etMobile)).setText(number);
        main.findViewById(R.id.btnContinue).performClick();
        return nextStarted(main);
    }

    protected static Intent nextStarted(android.app.Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        settle(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The phone runs the service that the job screen asked for. */
    protected UpdateDriverGPS startPolling() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(UpdateDriverGPS.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(UpdateDriverGPS.class, intent).create().startCommand(0, 1).get();
    }

    /** Opens the pickup picker, taps the radio of the given row and presses the given button. */
    protected static void pickAddress(ExistingCustomerActivity screen, int row, int button) {
        click(screen.findViewById(R.id.btnUpdatePickup));
        AlertDialog picker = latestDialog();
        ListView list = picker.findViewById(R.id.lvPickupLocation);
        click(list.getAdapter().getView(row, null, list).findViewById(R.id.rbPickupLocation));
        click(picker.findViewById(button));
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static CharSequence message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage();
    }

    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in's current-job reply for a number. */
    protected String jobAtServer(String telephone) {
        return server.answer("Client_GetCurrentJob", Map.of("telephone", telephone));
    }
}
