/*
 * Start screen that collects the rider's mobile number and language, keeps them in the "MyPrefs"
 * SharedPreferences, and starts background lookups. onCreate builds the toolbar and language
 * spinner, applies the stored language, fills the phone field from preferences or the device line
 * number (asking for READ_PHONE_STATE if needed), and runs GetCompany when a network is available.
 * Pressing continue normalizes and saves the number and language, then runs GetCurrentJob. The
 * public update methods take company and job lists and pick the next screen or lookup.
 * SharedPreferences is the state shared between these steps and the other activities.
 */
package com.pritaria.dollartaxi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritaria.dollartaxi.asyntask.GetCompany;
import com.pritaria.dollartaxi.asyntask.GetCurrentJob;
import com.pritaria.dollartaxi.asyntask.GetRecentJobs;
import com.pritaria.dollartaxi.model.CModel;
import com.pritaria.dollartaxi.model.CurrentJob;
import com.pritaria.dollartaxi.model.RecentJob;
import com.pritaria.dollartaxi.utils.Utility;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request code matched in onRequestPermissionsResult; both permission requests in this class
     * use it.
     */
    private static final int PERMISSION_READ_STATE = 102;
    /**
     * Passed to startActivityForResult when the GPS dialog opens location settings.
     */
    private static final int GPS_REQUEST_CODE = 101;

    private EditText etPhone;
    private android.widget.Button btnContinue;
    private ImageView ivLogo;

    private Bitmap bitmap;

    private SharedPreferences sp;

    private Toolbar toolbar;
    private List<String> languageList;

    private android.widget.Spinner spinLanguage;
    private ArrayAdapter<String> languageAdapter;

    private TextView tvLang, tvMobile, tvCopyright;

    /**
     * Number shown in the phone field, set by init and by the permission result; onResume uses its
     * own local variable instead.
     */
    private String telephone = null;

    /**
     * selectedPos is not read. After Utility.updateLanguage switches the locale, this re-reads
     * every label and the language names. The list is refilled in place because the adapter holds
     * this same list instance, and notifyDataSetChanged makes the spinner show the new entries.
     */
    private void updateLabel(int selectedPos) {
        tvLang.setText(getResources().getString(R.string.languge_txt));
        tvMobile.setText(getResources().getString(R.string.mobile_txt));
        tvCopyright.setText(getResources().getString(R.string.powered_by));
        if (languageList.size() > 0)
            languageList.clear();
        languageList.addAll(Arrays.asList(getResources().getStringArray(R.array.language_selection)));
        languageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupToolBar must run first because it creates sp, which updateLanguage and init read.
        // bindComponents must come before updateLanguage because updateLabel writes to the bound
        // TextViews.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_main);
        setupToolBar();
        bindComponents();
        updateLanguage();
        init();
        addListeners();
        // When offline, only a log line is written, so toolbar and logo keep their layout
        // defaults.
        if (Utility.isNetworkAvailable(this))
            new GetCompany(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            Utility.showLog(TAG, "No Network Connection Available");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }

    private void setupToolBar() {
        // The same preferences file is read by NewCustomerActivity for "language" and
        // "contact_no".
        sp = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        languageList = new ArrayList<>();
        spinLanguage = findViewById(R.id.spinLanguage);
        if (languageList.size() > 0)
            languageList.clear();
        languageList.addAll(Arrays.asList(getResources().getStringArray(R.array.language_selection)));
        languageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, languageList);
        spinLanguage.setAdapter(languageAdapter);
        // Restores the saved language index, defaulting to 0 on first run; no selection listener
        // is attached yet at this point.
        spinLanguage.setSelection(sp.getInt("language", 0), true);
        toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills the field on every resume, for example when the user returns from a job screen
        // after a number was saved.
        String telephone = sp.getString("mobile", null);
        if (telephone != null)
            updateEditText(telephone);
        updateLanguage();
        MyApplication.activityResumed();
    }

    /**
     * Follows the spinner, which starts at the stored index, so a choice not yet saved by continue
     * stays shown after a resume. Any index other than 0 maps to Spanish.
     */
    private void updateLanguage() {
        int selected_pos;
        if (spinLanguage.getSelectedItemPosition() == 0) {
            selected_pos = 0;
            Utility.updateLanguage(this, "en");
        } else {
            selected_pos = 1;
            Utility.updateLanguage(this, "es");
        }
        updateLabel(selected_pos);
    }

    /**
     * company_number is not read; the title uses "contact_no" from preferences, which
     * updateCompanyInfo has already updated through apply() in memory before calling here.
     */
    private void updateToolBar(String company_number) {
        toolbar.setTitle(getString(R.string.app_name) + " " + Utility.getFormattedMobileNumber(sp.getString("contact_no", null)));
    }

    private void loadCompanyLogo(String image_url) {
        // NO_CACHE makes Picasso skip its memory cache, so the logo is loaded fresh each time.
        Picasso.with(this).load(image_url)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(ivLogo);
    }

    private void showGpsDialog() {
        final AlertDialog.Builder alertBuild = new AlertDialog.Builder(this);
        alertBuild.setTitle(getString(R.string.gps_disabled_text));
        alertBuild.setMessage(getString(R.string.enable_gps));
        // The dialog cannot be dismissed by back or outside taps, so the user must choose settings
        // or exit.
        alertBuild.setCancelable(false);
        alertBuild.setPositiveButton(getString(R.string.settings_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_REQUEST_CODE);
            }
        });

        alertBuild.setNegativeButton(getString(R.string.exit_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        final AlertDialog alertDialog = alertBuild.create();
        alertDialog.show();
    }


    /**
     * A saved number takes priority. Without one, the device line number is used only if
     * permission is already granted; otherwise the request is made and onRequestPermissionsResult
     * completes the prefill.
     */
    private void init() {
        telephone = sp.getString("mobile", null);
        if (telephone != null) {
            updateEditText(telephone);
        } else {
            if (checkTelephonePermission()) {
                telephone = getTelephoneNumber();
                if (telephone != null) {
                    updateEditText(telephone);
                }
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_READ_STATE);
            }
        }
    }

    private void updateEditText(String phoneNumber) {
        // API 21 and later format with US rules; older versions use the single-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            etPhone.setText(PhoneNumberUtils.formatNumber(phoneNumber, "US"));
        else
            etPhone.setText(PhoneNumberUtils.formatNumber(phoneNumber));
        // Places the cursor after the last character so typing continues at the end.
        etPhone.setSelection(etPhone.getText().toString().length());
    }

    private boolean checkTelephonePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private String getTelephoneNumber() {
        String cell_number = null;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_READ_STATE);
        } else {
            assert getSystemService(Context.TELEPHONY_SERVICE) != null;
            TelephonyManager tMgr = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            cell_number = getPhoneWithoutCountryCode(tMgr.getLine1Number());
        }
        return cell_number;
    }


    private void addListeners() {
        btnContinue.setOnClickListener(this);
        spinLanguage.setOnItemSelectedListener(this);
        // The formatting watcher with a country argument requires API 21; older versions format
        // for the device's country.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            etPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher("US"));
        else
            etPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    }

    private void bindComponents() {
        btnContinue = findViewById(R.id.btnContinue);
        etPhone = findViewById(R.id.etMobile);
        ivLogo = findViewById(R.id.ivCompanyLogo);

        tvLang = findViewById(R.id.tvLanguage);
        tvMobile = findViewById(R.id.tvMobile);
        tvCopyright = findViewById(R.id.tvCopyright);
    }

    /**
     * Only the first list element is used, and an empty list throws IndexOutOfBoundsException.
     * Preferences are written before updateToolBar because it reads "contact_no" back from them.
     * Latitude and longitude are stored as strings through concatenation.
     */
    public void updateCompanyInfo(List<CModel> companyList) {
        sp.edit()
                .putString("webservice_url", companyList.get(0).getCompanyURL())
                .putString("contact_no", companyList.get(0).getContactNumber())
                .putString("company_logo", companyList.get(0).getCompanyLogo())
                .putString("company_latitude", companyList.get(0).getCompanyLatitude() + "")
                .putString("company_longitude", companyList.get(0).getCompanyLongitude() + "")
                .apply();

        loadCompanyLogo(companyList.get(0).getCompanyLogo());
        updateToolBar(companyList.get(0).getContactNumber());
    }

    /**
     * A null list, or a first job whose status parses to 1, 3, 7 or 9, leads to a recent-jobs
     * lookup for the saved mobile. Any other status is saved as "current_job_status" and opens
     * CurrentJobActivity. For example, status "9" runs GetRecentJobs, while "2" opens
     * CurrentJobActivity. A non-numeric status throws NumberFormatException.
     */
    public void updateCurrentJobInfo(List<CurrentJob> jobList) {
        if (jobList == null)
            new GetRecentJobs(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sp.getString("mobile", "N/A"));
        else {
            int job_status = Integer.parseInt(jobList.get(0).getJobStatus());
            if ((job_status == 1) || (job_status == 3) || (job_status == 7) || (job_status == 9))
                new GetRecentJobs(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sp.getString("mobile", "N/A"));
            else {
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("current_job_status", job_status);
                editor.apply();
                Intent intent = new Intent(this, CurrentJobActivity.class);
                // The cast succeeds only when the list implementation is Serializable.
                intent.putExtra("current_job_info", (Serializable) jobList);
                startActivity(intent);
            }
        }
    }

    /**
     * A null list opens NewCustomerActivity; otherwise ExistingCustomerActivity receives the list.
     * CLEAR_TOP removes activities stacked above an existing instance of the target.
     */
    public void updateRecentJobInfo(List<RecentJob> recentJobs) {
        if (recentJobs == null) {
            Intent intent = new Intent(this, NewCustomerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ExistingCustomerActivity.class);
            intent.putExtra("recent_jobs", (Serializable) recentJobs);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btnContinue) {
            if (!TextUtils.isEmpty(etPhone.getText().toString())) {
                String phoneNumber;
                // Strips formatting before saving. For example, "(555) 123-4567" becomes
                // "5551234567". Before API 21 the regex drops every non-digit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    phoneNumber = PhoneNumberUtils.normalizeNumber(etPhone.getText().toString());
                else
                    phoneNumber = etPhone.getText().toString().replaceAll("\\D", "");
                // The spinner position is saved only here, so a language chosen in the spinner
                // persists only after continue is pressed. The formatted text is kept alongside
                // the digits-only number.
                sp.edit()
                        .putString("mobile", phoneNumber)
                        .putString("formatted_mobile", etPhone.getText().toString())
                        .putInt("language", spinLanguage.getSelectedItemPosition())
                        .apply();

                // When Utility.isMobileNumberAvailable returns false, the field is flagged with
                // the hint text instead of starting the lookup.
                if (Utility.isMobileNumberAvailable(this)) {
                    // apply() has already updated the in-memory preferences, so this reads back
                    // the number just saved.
                    new GetCurrentJob(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sp.getString("mobile", "N/A"));
                } else {
                    etPhone.setError(getResources().getString(R.string.mobile_hint));
                    etPhone.requestFocus();
                }
            } else {
                etPhone.setError(getString(R.string.mobile_hint));
                etPhone.requestFocus();
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Changes only the locale and labels; the choice is written to preferences in onClick.
        if (position == 0) {
            Utility.updateLanguage(this, "en");
            updateLabel(position);
        } else {
            Utility.updateLanguage(this, "es");
            updateLabel(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private String getPhoneWithoutCountryCode(String phone) {
        // the line number may be unavailable on the device
        if (phone == null)
            return null;
        // Removes one leading "1". For example, "15551234567" becomes "5551234567". A number
        // starting with "+1" starts with '+', so it is returned unchanged.
        if(phone.startsWith("1"))
            return phone.substring(1, phone.length());
        else
            return phone;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_READ_STATE:

                // An empty result array, which occurs when the request is interrupted, is ignored.
                if ((grantResults.length > 0)) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Utility.showLog(TAG, permissions[0] + " Permission granted");
                        // getTelephoneNumber re-checks the permission before reading the line
                        // number.
                        telephone = getTelephoneNumber();
                    } else {
                        Utility.showLog(TAG, permissions[0] + " Permission denied");
                        telephone = null;
                    }

                    if (telephone != null)
                        updateEditText(telephone);
                }
                break;
        }
    }
}
