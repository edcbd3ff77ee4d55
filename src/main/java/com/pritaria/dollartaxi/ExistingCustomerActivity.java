/*
 * Shows a returning customer the pickup addresses from their recent jobs, lets them pick one and
 * edit driver instructions, then sends a taxi request for that address. The job list arrives as
 * the serializable "recent_jobs" extra and is copied into a parallel address list that feeds the
 * picker dialog. The radio row chosen in that dialog writes selected_position, which the request
 * and confirmation steps later read from recentJobList. Once a request is placed, taxiStatus moves
 * to CurrentJobActivity when the first job's status is 4. Language and the contact number come
 * from the "MyPrefs" preferences.
 */
package com.pritaria.dollartaxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pritaria.dollartaxi.asyntask.RequestTaxi;
import com.pritaria.dollartaxi.dialog.PopupDialog;
import com.pritaria.dollartaxi.model.AddressModel;
import com.pritaria.dollartaxi.model.CurrentJob;
import com.pritaria.dollartaxi.model.RecentJob;
import com.pritaria.dollartaxi.utils.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExistingCustomerActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "ExistingCustomer";
    private Toolbar toolbar;
    private SharedPreferences sp;
    /**
     * Set from the launching intent's extras; selected_position indexes into it, so its order must
     * match addressList.
     */
    private List<RecentJob> recentJobList;
    /**
     * Rebuilt from recentJobList in the same order, one entry per job, so an adapter row position
     * is also a valid index into recentJobList.
     */
    private List<AddressModel> addressList;

    private Button btnEditComment, btnPickupLocation;
    private Button btnCall;
    private Button btnRequestTaxi;
    private Button btnCancelTaxi;

    private TextView tvComments;
    private TextView tvPickupLocation;
    private TextView tvInstruction, tvChoosePickup;
    /**
     * -1 means no address picked yet; it is set by a radio click in the picker and read by the OK,
     * request and confirmation handlers.
     */
    private int selected_position = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recent_jobs);

        // Must run before the language check below, because it is the first place sp is assigned.
        setupToolBar();

        // A stored value of 0 selects English; any other value selects Spanish.
        if (sp.getInt("language", 0) == 0) {
            Utility.updateLanguage(this, "en");
        } else {
            Utility.updateLanguage(this, "es");
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            recentJobList = (List<RecentJob>) bundle.getSerializable("recent_jobs");
        }

        bindComponents();
        init();
        addListeners();

        // Runs after the extras are read, so it walks whatever list the intent supplied; the
        // picker adapter reads the result.
        updateAddressList(recentJobList);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause, so MyApplication is told each time this screen
        // enters and leaves the foreground.
        MyApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }

    private void setupToolBar() {
        sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        toolbar = findViewById(R.id.toolBar);
        // The title is the app name followed by the saved contact number, formatted by Utility.
        toolbar.setTitle(getString(R.string.app_name) + " " + Utility.getFormattedMobileNumber(sp.getString("contact_no", null)));
        setSupportActionBar(toolbar);
    }

    /**
     * Only the name and address of each job are copied; IDs and comments stay in recentJobList and
     * are looked up there by position.
     */
    private void updateAddressList(List<RecentJob> jobList) {
        addressList = new ArrayList<>();
        for (int i = 0; i < jobList.size(); i++) {
            AddressModel addressModel = new AddressModel();
            addressModel.setAddressName(jobList.get(i).getAddressName());
            addressModel.setAddress(jobList.get(i).getAddress());

            addressList.add(addressModel);
        }
    }

    private void addListeners() {
        btnRequestTaxi.setOnClickListener(this);
        btnCancelTaxi.setOnClickListener(this);
        btnCall.setOnClickListener(this);

        btnEditComment.setOnClickListener(this);
        btnPickupLocation.setOnClickListener(this);
    }

    private void init() {
        // Reassigns the same preferences file that setupToolBar already opened.
        sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
    }

    private void bindComponents() {
        btnEditComment = findViewById(R.id.btnEditComment);
        btnPickupLocation = findViewById(R.id.btnUpdatePickup);
        btnCall = findViewById(R.id.btnCallTaxi);
        btnCancelTaxi = findViewById(R.id.btnCancel);
        btnRequestTaxi = findViewById(R.id.btnRequestTaxi);

        tvPickupLocation = findViewById(R.id.tvPickupLocation);
        tvComments = findViewById(R.id.tvComments);
        tvInstruction = findViewById(R.id.tvInstructionDriver);
        tvChoosePickup = findViewById(R.id.tvChoosePickup);


        // Sets the initial labels, so the pickup text reads as a prompt until an address is
        // confirmed.
        tvPickupLocation.setText(getResources().getString(R.string.choose_pickup_location));
        tvComments.setText(getResources().getString(R.string.comments_hint));
        tvChoosePickup.setText(getResources().getString(R.string.choose_pickup_location));
        tvInstruction.setText(getResources().getString(R.string.instruction_driver));

        btnCall.setText(getResources().getString(R.string.call_txt));
        btnCancelTaxi.setText(getResources().getString(R.string.cancel_txt));
        btnRequestTaxi.setText(getResources().getString(R.string.request_taxi));

    }

    /**
     * Only the first job in the list is examined; any status other than 4 leaves this screen open
     * and unchanged. null, for a failed request, tells the rider so.
     */
    public void taxiStatus(List<CurrentJob> taxiStatus) {

        if (taxiStatus == null) {
            Utility.showToast(this, getString(R.string.request_failed));
        } else if (taxiStatus.size() > 0) {
            // The status is held as a string, so it is parsed before comparing; for example "4"
            // becomes 4 and triggers the hand-off.
            int job_status = Integer.parseInt(taxiStatus.get(0).getJobStatus());
            if (job_status == 4) {
                finish();
                // The status is saved with commit, which writes synchronously, before
                // CurrentJobActivity starts.
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("current_job_status", job_status);
                editor.commit();
                Intent intent = new Intent(ExistingCustomerActivity.this, CurrentJobActivity.class);
                intent.putExtra("current_job_info", (Serializable) taxiStatus);
                // CLEAR_TOP removes any activities above an existing CurrentJobActivity in the
                // task instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Each button is matched by reference against the stored views, and every branch is
        // checked in turn.
        if (v == btnPickupLocation) {
            showPickupLocation();
        }

        if (v == btnEditComment) {
            if (tvComments.getText().toString() != null)
                showCommentDialog(tvComments.getText().toString());
            else
                showCommentDialog(null);
        }

        if (v == btnCall) {
            // ACTION_CALL places the call directly rather than opening the dialer; the number is
            // the saved "contact_no", or "N/A" when none is stored.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sp.getString("contact_no", "N/A")));
            startActivity(intent);
        }

        if (v == btnCancelTaxi) {
            // The first listener is the "yes" choice and the second is "no", which only closes the
            // prompt.
            PopupDialog.showAlertDialog(this, getString(R.string.cancel_prompt_msg), getResources().getString(R.string.yes_txt), getString(R.string.no_txt), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming closes this screen and returns to MainActivity; CLEAR_TOP drops
                    // anything stacked above it.
                    finish();
                    Intent intent = new Intent(ExistingCustomerActivity.this, MainActivity.class);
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

        if (v == btnRequestTaxi) {
            // The request is only confirmed once an address has been picked; otherwise the same
            // choose-pickup prompt is shown with a single OK button.
            if (selected_position != -1) {
                confirmationDialog(recentJobList.get(selected_position).getAddress());
            } else {
                PopupDialog.showAlertDialog(this, getString(R.string.choose_pickup_location), getString(R.string.ok_txt), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null);
            }
        }
    }

    /**
     * The passed address fills the title field, while the address name is read again from
     * recentJobList at selected_position.
     */
    private void confirmationDialog(String address) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(null);
        alertBuilder.setCancelable(true);
        View v = getLayoutInflater().inflate(R.layout.confirmation_request_taxi, null);
        alertBuilder.setView(v);
        final AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();

        TextView tvPickupAddressName = v.findViewById(R.id.tvAddressResult);
        // The dialog is already showing here, but its views belong to the inflated layout, so they
        // can still be filled after show().
        tvPickupAddressName.setText(recentJobList.get(selected_position).getAddressName());

        TextView tvPickupAddressTitle = v.findViewById(R.id.tvAddressTitleResult);
        tvPickupAddressTitle.setText(address);

        TextView tvComment = v.findViewById(R.id.tvCommentResult);
        tvComment.setText(tvComments.getText().toString());

        Button okBtn = v.findViewById(R.id.btnOK);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the customer ID, the address ID and the current comment text, in that
                // order; the thread pool executor lets it run in parallel with other AsyncTasks
                // instead of queueing behind them.
                new RequestTaxi(ExistingCustomerActivity.this, ExistingCustomerActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{recentJobList.get(selected_position).getCustomerID(),
                        recentJobList.get(selected_position).getAddressID(), tvComments.getText().toString()});
                alertDialog.dismiss();
            }
        });

        Button cancelBtn = v.findViewById(R.id.btnCancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

    }

    /**
     * Opens an editable copy of the current comment, with the cursor placed at the end of the
     * text.
     */
    private void showCommentDialog(String comment) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setCancelable(true);
        alertBuilder.setTitle(getString(R.string.instruction_driver));

        View v = getLayoutInflater().inflate(R.layout.comments, null);
        alertBuilder.setView(v);

        final EditText etComment = v.findViewById(R.id.etComment);
        etComment.setText(comment);
        etComment.setSelection(comment.length());

        alertBuilder.setPositiveButton(getString(R.string.ok_txt), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The label only changes when a starting comment was given and the new text is not
                // empty, so clearing the field keeps the old comment.
                if (comment != null && !TextUtils.isEmpty(etComment.getText().toString())) {
                    tvComments.setText(etComment.getText().toString());
                }
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();

    }

    /**
     * Lists every address as a single-choice radio row; picking a row updates selected_position at
     * once, and OK copies that job into the labels.
     */
    private void showPickupLocation() {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(null);
        alertBuilder.setCancelable(true);
        // Cancel, back or a tap outside goes back to the address picked before the dialog opened.
        final int previous_position = selected_position;
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                selected_position = previous_position;
            }
        });
        View v = getLayoutInflater().inflate(R.layout.pickup_location, null);
        alertBuilder.setView(v);

        ListView lvAddress = v.findViewById(R.id.lvPickupLocation);

        // Single choice mode is set on the list, but the checked state is drawn by the adapter
        // from selected_position.
        lvAddress.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvAddress.setAdapter(new PickupLocationAdapter());

        final AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();

        Button okBtn = v.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing to show until an address has been picked
                if (selected_position != -1) {
                    // The label shows the name, a blank line, then the full address, for example
                    // "Home" followed by the street line.
                    tvPickupLocation.setText(recentJobList.get(selected_position).getAddressName()
                            + "\n\n" + recentJobList.get(selected_position).getAddress());
                    // The comment label is replaced with the stored comment of the chosen job,
                    // overwriting any edit made before picking.
                    tvComments.setText(recentJobList.get(selected_position).getComments());
                }

                // OK with nothing picked leaves the labels unchanged.
                alertDialog.dismiss();
            }
        });

        Button cancelBtn = v.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

    }

    /**
     * An inner class, so it reads addressList and selected_position directly and writes the
     * selection back to the activity.
     */
    class PickupLocationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return addressList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns only the address name for a row, not the model.
            return addressList.get(position).getAddressName();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final AddressModel model = addressList.get(position);

            // Rows are recycled, so every field below is set again on each call rather than only
            // when a row is inflated.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.pickup_location_row, parent, false);

            TextView tvAddressName = convertView.findViewById(R.id.tvAddress);
            tvAddressName.setText(model.getAddress());

            TextView tvAddress = convertView.findViewById(R.id.tvAddressTitle);
            tvAddress.setText(model.getAddressName());

            // The row position is kept in the tag so the click handler knows which address was chosen
            RadioButton rbAddress = convertView.findViewById(R.id.rbPickupLocation);
            rbAddress.setTag(position);
            // Recomputed for every row, so a recycled radio button never keeps a check from a
            // different position.
            rbAddress.setChecked(position == selected_position);

            rbAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the tag set on this recycled view, so it matches the
                    // row being clicked.
                    selected_position = (Integer) v.getTag();
                    // Redraws all rows so the previously checked radio button is cleared and only
                    // the new choice stays checked.
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

    }
}
