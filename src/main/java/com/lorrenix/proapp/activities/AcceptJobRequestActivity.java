/*
 * Runs a two-screen flow for accepting or rescheduling a job request, with each screen a fragment
 * swapped into one container. The activity holds the job request and the reschedule flag from its
 * intent, plus the selected time slot, and the fragments share this state through the public
 * getters and setter. openNextScreen pushes every screen onto the back stack under its class name,
 * so stack depth drives the screen counter. Back navigation pops screens until only the first is
 * left, then finishes.
 */
package com.lorrenix.proapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.constants.Codes;
import com.lorrenix.proapp.entities.JobRequest;
import com.lorrenix.proapp.entities.TimeSlot;
import com.lorrenix.proapp.fragments.acceptjobrequest.AcceptJobRequestFragment;
import com.lorrenix.proapp.fragments.acceptjobrequest.PickTimeSlotAjrFragment;
import com.lorrenix.proapp.utils.Util;

import java.util.Locale;

import timber.log.Timber;

public class AcceptJobRequestActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    private JobRequest jobRequest;
    private TimeSlot selectedTimeSlot;
    private boolean isRescheduling;

    private TextView tvScreenNumber;

    public static void startForResult(Activity ctx, int reqCode, JobRequest jobRequest) {
        Intent intent = new Intent(ctx, AcceptJobRequestActivity.class);
        intent.putExtra("job_request", jobRequest);
        // Request code 102 opens the flow in reschedule mode
        intent.putExtra("reschedule_mode", reqCode == Codes.RC_SET_APPOINTMENT_REQUEST);
        ctx.startActivityForResult(intent, reqCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept_job_request);
        jobRequest = (JobRequest) getIntent().getSerializableExtra("job_request");
        isRescheduling = getIntent().getBooleanExtra("reschedule_mode", false);
        initViews();
        getSupportFragmentManager().addOnBackStackChangedListener(this::onBackStackChanged);
        if (savedInstanceState != null) {
            selectedTimeSlot = (TimeSlot) savedInstanceState.getSerializable("time_slot");
            // Refreshes the counter for the restored back stack. openNextScreen below still runs,
            // and if a fragment tagged with the first screen's class is found, it is popped
            // inclusively before a fresh one is added.
            updateScreenNumber();
        }
        openNextScreen(PickTimeSlotAjrFragment.class, null);
    }

    private void initViews() {
        findViewById(R.id.aajr_back).setOnClickListener(v -> onBackPressed());
        tvScreenNumber = findViewById(R.id.aajr_screen_number);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the selected slot goes into the saved state, because the job request and reschedule
        // flag are read again from the intent on recreation.
        outState.putSerializable("time_slot", selectedTimeSlot);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackStackChanged() {
        updateScreenNumber();
    }

    private void updateScreenNumber() {
        // Clamped to 1 because the first commit is asynchronous and the count can still read 0.
        // The total is fixed at 2, so a stack of two entries shows "2/2".
        int currentScreenNumber = Math.max(1, getSupportFragmentManager().getBackStackEntryCount());
        tvScreenNumber.setText(String.format(Locale.US, "%d/%d", currentScreenNumber, 2));
    }

    public void openNextScreen(Class<? extends AcceptJobRequestFragment> fragmentClass, Bundle arguments) {
        try {
            Util.closeSoftKeyboard(this);
            AcceptJobRequestFragment fragment = fragmentClass.newInstance();
            Fragment prevFragment = getSupportFragmentManager().findFragmentByTag(fragmentClass.getName());
            // Reopening a screen that is already on the stack pops it and everything above it.
            // With stack [A, B], reopening A empties the stack before the new A is pushed, rather
            // than adding a duplicate.
            if (prevFragment != null)
                getSupportFragmentManager().popBackStack(fragmentClass.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            if (arguments != null) fragment.setArguments(arguments);
            else fragment.setArguments(getIntent().getExtras());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right);
            transaction.replace(R.id.aajr_fragment_container, fragment, fragmentClass.getName());
            transaction.addToBackStack(fragmentClass.getName());
            transaction.commit();
        } catch (Exception ex) {
            Timber.e(ex);
        }
        // The commit has not run yet at this point, so the later back-stack callback sets the
        // final count.
        updateScreenNumber();
    }

    public void goStepBack() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onBackPressed() {
        // Popping the last entry would leave the container empty, so with one screen or none the
        // activity closes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else super.onBackPressed();
    }

    public TimeSlot getSelectedTimeSlot() {
        return selectedTimeSlot;
    }

    public void setSelectedTimeSlot(TimeSlot selectedTimeSlot) {
        this.selectedTimeSlot = selectedTimeSlot;
    }

    public JobRequest getJobRequest() {
        return jobRequest;
    }

    public boolean isRescheduling() {
        return isRescheduling;
    }
}
