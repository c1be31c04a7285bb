/*
 * Lets the user decline a job request by choosing a reason in a spinner, filling in a fragment for
 * that reason, confirming in a dialog, and then sending the decline to the job-request web
 * service. The job request comes in as a serializable extra under "job_request" and is kept across
 * recreation through the saved instance state. Each spinner selection swaps in a fragment, and the
 * one last swapped in becomes currentFragment, which supplies the DeclineReason for the request
 * body. The decline button is enabled on selection and again through onDeclineReasonAvailable; a
 * successful response returns RESULT_OK and finishes.
 */
package com.lorrenix.proapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.SpinnerAdapter;
import com.lorrenix.proapp.dialogs.ProgressDialog;
import com.lorrenix.proapp.entities.DeclineReason;
import com.lorrenix.proapp.entities.JobDeclineOption;
import com.lorrenix.proapp.entities.JobRequest;
import com.lorrenix.proapp.entities.requests.DeclineJobRequest;
import com.lorrenix.proapp.entities.responses.AnsweredJobRequestResponse;
import com.lorrenix.proapp.fragments.declinejobrequest.AvailableAppointmentsDjrFragment;
import com.lorrenix.proapp.fragments.declinejobrequest.DeclineJobRequestFragment;
import com.lorrenix.proapp.fragments.declinejobrequest.NotesDjrFragment;
import com.lorrenix.proapp.fragments.declinejobrequest.TripFeeDjrFragment;
import com.lorrenix.proapp.helpers.SimpleOnItemSelectedListener;
import com.lorrenix.proapp.helpers.SuperToast;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.utils.Util;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class DeclineJobRequestActivity extends AppCompatActivity
        implements DeclineJobRequestFragment.DeclineRequestListener {

    /**
     * Shown while the decline call runs and dismissed in both callback paths.
     */
    private ProgressDialog progressDialog;
    private JobRequest jobRequest;
    private Spinner declineOptions;
    private TextView tvDeclineAction;
    /**
     * The fragment last placed in the container; declineJobRequest reads the reason from it at
     * confirmation time.
     */
    private DeclineJobRequestFragment currentFragment;

    /**
     * The caller receives RESULT_OK in onActivityResult only when the decline succeeds; the extra
     * key must match the one read in onCreate.
     */
    public static void startForResult(Activity context, int requestCode, JobRequest jobRequest) {
        Intent intent = new Intent(context, DeclineJobRequestActivity.class);
        intent.putExtra("job_request", jobRequest);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decline_job_request);
        // Saved state is checked first so the request survives recreation; the intent extra is
        // used only on a fresh start.
        if (savedInstanceState != null) {
            jobRequest = (JobRequest) savedInstanceState.getSerializable("job_request");
        } else {
            jobRequest = (JobRequest) getIntent().getSerializableExtra("job_request");
        }
        // Views are looked up first because the spinner listener set up in setupOptions writes to
        // tvDeclineAction.
        initViews();
        setupOptions();
        progressDialog = new ProgressDialog(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("job_request", jobRequest);
        super.onSaveInstanceState(outState);
    }

    private void initViews() {
        findViewById(R.id.adjr_back).setOnClickListener(v -> onBackPressed());
        declineOptions = findViewById(R.id.adjr_spinner);
        tvDeclineAction = findViewById(R.id.adjr_action_button);
        tvDeclineAction.setOnClickListener(v -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.decline);
            alertDialog.setMessage(R.string.decline_job_question);
            alertDialog.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
            alertDialog.setPositiveButton(R.string.yes, (dialog, which) -> declineJobRequest(dialog));
            alertDialog.show();
        });
        // Stays disabled until a selection or the shown fragment enables it.
        tvDeclineAction.setEnabled(false);
    }

    private void setupOptions() {
        // The zip code and brand are formatted into two of the option labels, so dispatch,
        // property and address are dereferenced here.
        String zipCode = jobRequest.getDispatch().getProperty().getAddress().getZipCode();
        String brand = jobRequest.getDispatch().getBrand();
        List<JobDeclineOption> options = new ArrayList<>();
        // Each option's id equals its list position except the placeholder at position 0, whose id
        // -1 matches no case in the switch below, so no fragment is shown for it.
        options.add(new JobDeclineOption(-1, getString(R.string.select), true));
        options.add(new JobDeclineOption(0, getString(
                R.string.decline_option_unavailable_on_dates), "unavailable", true));
        options.add(new JobDeclineOption(1, getString(
                R.string.decline_option_out_of_area_no_service, zipCode), "do_not_service_area",
                false));
        options.add(new JobDeclineOption(2, getString(
                R.string.decline_option_out_of_area_trip_fee), "trip_fee_needed", true));
        options.add(new JobDeclineOption(3,
                getString(R.string.decline_option_do_not_service_brand, brand), "do_not_service_brand",
                false));
        options.add(new JobDeclineOption(4, getString(
                R.string.decline_option_do_not_service_item_or_issue), "do_not_service_issue", false));
        options.add(new JobDeclineOption(5, getString(
                R.string.decline_option_other), "other", true));
        SpinnerAdapter adapter = new SpinnerAdapter<JobDeclineOption>(this) {

            @Override
            public boolean isEnabled(int position) {
                // Position 0 is disabled so the placeholder cannot be picked from the dropdown,
                // although it can still show as the initial selection.
                return position != 0 && super.isEnabled(position);
            }

        };
        adapter.addAll(options);
        declineOptions.setAdapter(adapter);
        declineOptions.setOnItemSelectedListener(
                (SimpleOnItemSelectedListener) (parent, view, position, id) -> {
                    // Indexing the local list is valid because the adapter was filled from this
                    // same list in the same order.
                    JobDeclineOption option = options.get(position);
                    // For example, picking "other" (mandatory) disables the button until its
                    // fragment reports a usable reason, while an optional reason such as the brand
                    // one enables it at once.
                    tvDeclineAction.setEnabled(!option.isAdditionalInfoMandatory());
                    Bundle args = new Bundle();
                    args.putSerializable("job_decline_option", option);
                    switch (option.getId()) {
                        case 0:
                            showSelectedFragment(AvailableAppointmentsDjrFragment.class, args);
                            break;
                        case 2:
                            showSelectedFragment(TripFeeDjrFragment.class, args);
                            break;
                        case 1:
                        case 3:
                        case 4:
                        case 5:
                            // The notes fragment serves four reasons; this flag tells it whether
                            // notes are required.
                            args.putBoolean("mandatory", option
                                    .isAdditionalInfoMandatory());
                            showSelectedFragment(NotesDjrFragment.class, args);
                            break;
                    }
                });
    }

    /**
     * The dialog is closed before the call, and the reason is taken from whichever fragment is
     * current when the user confirms.
     */
    private void declineJobRequest(DialogInterface dialog) {
        dialog.dismiss();
        DeclineReason declineReason = currentFragment.getDeclineReason();
        progressDialog.show();
        // The call is sent with the job request id and the reason wrapped in a DeclineJobRequest;
        // the result arrives asynchronously in DeclineJobRequestCallback.
        Call<AnsweredJobRequestResponse> call = ServiceBuilder.getJobRequestWS()
                .declineJobRequest(jobRequest.getId(), new DeclineJobRequest(declineReason));
        call.enqueue(new DeclineJobRequestCallback());
    }

    private void showSelectedFragment(Class<? extends DeclineJobRequestFragment> fragmentClass, Bundle data) {
        try {
            // Hides the keyboard so it does not stay open over the incoming fragment.
            Util.closeSoftKeyboard(this);
            // Make new fragment to show based on the selected decline option
            DeclineJobRequestFragment fragment = fragmentClass.newInstance();
            // Find whether this fragment has already been added to the back stack
            FragmentManager fm = getSupportFragmentManager();
            // Fragments are tagged with their class name; if one with that tag exists, the back
            // stack entry with the same name is popped, including that entry.
            Fragment addedFragment = fm.findFragmentByTag(fragmentClass.getName());
            if (addedFragment != null) {
                fm.popBackStack(fragmentClass.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // Bundle data (if any) for new fragment
            if (data != null) {
                fragment.setArguments(data);
            } else {
                // Falls back to the activity's extras when no bundle is given; every caller here
                // passes one.
                fragment.setArguments(getIntent().getExtras());
            }
            // This lets the fragment call onDeclineReasonAvailable to toggle the decline button.
            fragment.setDeclineRequestListener(this);
            // Insert the fragment by replacing any existing fragment
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The four animations are for enter, exit, pop enter and pop exit.
            fragmentTransaction.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.adjr_fragment_container, fragment, fragmentClass.getName());

            // Set before the commit, which runs asynchronously, so the reference is already in
            // place when the fragment starts reporting.
            currentFragment = fragment;
            // Commit the transaction
            fragmentTransaction.commit();
        } catch (Exception ex) {
            // A failure from newInstance or the transaction is only logged, which leaves the
            // previous fragment and currentFragment unchanged.
            Timber.e(ex);
        }
    }

    @Override
    public void onDeclineReasonAvailable(boolean enabled) {
        tvDeclineAction.setEnabled(enabled);
    }

    /**
     * A non-static inner class, so it reaches the activity's dialog and can set the result and
     * finish.
     */
    private class DeclineJobRequestCallback implements Callback<AnsweredJobRequestResponse> {
        @Override
        public void onResponse(@NonNull Call<AnsweredJobRequestResponse> call,
                               @NonNull Response<AnsweredJobRequestResponse> response) {
            progressDialog.dismiss();
            // When the helper handles an error response, the activity stays open so the user can
            // try again.
            if (ErrorResponseHelper.handleError(DeclineJobRequestActivity.this, response)) {
                return;
            }
            SuperToast.show(DeclineJobRequestActivity.this, R.string.job_declined, R.style.ToastSuccess);
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onFailure(@NonNull Call<AnsweredJobRequestResponse> call, Throwable t) {
            // On a network failure the dialog is closed, the helper reports the failure, and the
            // activity stays open.
            progressDialog.dismiss();
            ErrorResponseHelper.handleFailure(DeclineJobRequestActivity.this, t);
        }
    }
}
