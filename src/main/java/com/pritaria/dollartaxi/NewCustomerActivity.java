/*
 * Screen for a number with no recent jobs, offering to call the stored company number or cancel
 * back to MainActivity. It reads "MyPrefs" for the language index and "contact_no". The locale is
 * switched after the layout is inflated, so init sets the button and message texts explicitly from
 * the now-active resources.
 */
package com.pritaria.dollartaxi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pritaria.dollartaxi.dialog.PopupDialog;
import com.pritaria.dollartaxi.utils.Utility;

public class NewCustomerActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "NewCustomer";

    private Button btnCancel, btnCall;
    private TextView tvNoCustomer;
    private Toolbar toolbar;

    private SharedPreferences sp;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_customer);
        // Must precede the language check because it creates sp.
        setupToolBar();
        // Index 0 selects English and any other value selects Spanish, matching MainActivity.
        if(sp.getInt("language",0)==0)
            Utility.updateLanguage(this, "en");
        else
            Utility.updateLanguage(this, "es");
        bindComponents();
        init();
        addListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }

    private void setupToolBar() {
        sp = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        toolbar = findViewById(R.id.toolBar);
        toolbar.setTitle(getString(R.string.app_name) + " " + Utility.getFormattedMobileNumber(sp.getString("contact_no", null)));
        setSupportActionBar(toolbar);
    }

    private void addListeners() {
        btnCall.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    private void init() {
        sp = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Texts are set here rather than taken from the layout so they follow the locale applied
        // in onCreate.
        btnCall.setText(getResources().getString(R.string.call_txt));
        btnCancel.setText(getResources().getString(R.string.cancel_txt));
        tvNoCustomer.setText(getResources().getString(R.string.no_customer_txt));
    }

    private void bindComponents() {
        btnCall = findViewById(R.id.btnCallTaxi);
        btnCancel = findViewById(R.id.btnCancel);
        tvNoCustomer = findViewById(R.id.tvNoCustomerData);
    }

    @Override
    public void onClick(View v) {
        if(v==btnCall){
            // ACTION_CALL dials immediately and requires the CALL_PHONE permission. When
            // "contact_no" is missing, the URI becomes "tel:N/A".
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sp.getString("contact_no", "N/A")));
            startActivity(intent);
        }

        if(v==btnCancel){
            // The first listener finishes this screen and starts MainActivity with CLEAR_TOP,
            // clearing activities above it. The second listener only dismisses the dialog.
            PopupDialog.showAlertDialog(this, getResources().getString(R.string.cancel_prompt_msg), getResources().getString(R.string.yes_txt), getResources().getString(R.string.no_txt), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    Intent intent = new Intent(NewCustomerActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }
}
