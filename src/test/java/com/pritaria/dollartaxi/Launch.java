/*
 * Points the app's stored service URL at a local port, launches whichever activity the manifest
 * marks as the launcher, waits until the preferences hold a contact number, then prints the labels
 * and values of the start screen's main views. It asserts nothing, so the printed lines are the
 * whole result.
 */
package com.pritaria.dollartaxi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here, against the running dispatch stand-in, and
 * prints the start screen: mvn -q test -Dtest=Launch -Ddispatch.port=8080
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("company_service_url",
                "http://127.0.0.1:" + System.getProperty("dispatch.port", "8080") + "/webService/DispatchService.asmx").commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Taking the class from the launch intent means the test follows whatever the manifest
        // declares rather than naming an activity.
        Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through create, start, resume and visible, as a real launch
        // would.
        Activity screen = Robolectric.buildActivity(start, launcher).setup().get();
        // Printing waits for contact_no, one of the company settings that RulesTest shows are
        // stored only when the server answers.
        DispatchTestBase.settle(() -> app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).contains("contact_no"));

        System.out.println(((Toolbar) screen.findViewById(R.id.toolBar)).getTitle());
        System.out.println(((TextView) screen.findViewById(R.id.tvLanguage)).getText() + ": "
                + ((Spinner) screen.findViewById(R.id.spinLanguage)).getSelectedItem());
        EditText phone = screen.findViewById(R.id.etMobile);
        // The brackets make an empty phone field visible as "[]".
        System.out.println(((TextView) screen.findViewById(R.id.tvMobile)).getText() + ": [" + phone.getText() + "]");
        System.out.println("[" + ((Button) screen.findViewById(R.id.btnContinue)).getText() + "]");
        System.out.println(((TextView) screen.findViewById(R.id.tvCopyright)).getText());
    }
}
