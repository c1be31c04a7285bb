/*
 * Base for the pages that collect a reason for declining a job request. onCreateView inflates the
 * subclass layout and calls initViews. It then restores declineOption from the saved state and
 * calls onCreateViewFinished, which reads declineOption again from the arguments under the same
 * "job_decline_option" key. Subclasses report through DeclineRequestListener whether their input
 * is enough to decline, and they build a DeclineReason from declineOption when asked.
 */
package com.lorrenix.proapp.fragments.declinejobrequest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorrenix.proapp.entities.DeclineReason;
import com.lorrenix.proapp.entities.JobDeclineOption;

public abstract class DeclineJobRequestFragment extends Fragment {

    public interface DeclineRequestListener {
        /**
         * enabled is true when the page's input is enough to allow the decline.
         */
        void onDeclineReasonAvailable(boolean enabled);
    }

    protected JobDeclineOption declineOption;

    protected DeclineRequestListener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes(), container, false);
        // initViews runs before declineOption is restored, so subclasses must not read
        // declineOption while wiring their views.
        initViews(view);

        if(savedInstanceState != null) {
            declineOption = (JobDeclineOption) savedInstanceState.getSerializable("job_decline_option");
        }

        // This runs after the saved-state read, so when arguments are present their value replaces
        // the restored one. If there are neither arguments nor saved state, declineOption stays
        // null.
        onCreateViewFinished();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key matches the one read in onCreateView and onCreateViewFinished.
        outState.putSerializable("job_decline_option", declineOption);
        super.onSaveInstanceState(outState);
    }

    @LayoutRes
    protected abstract int getLayoutRes();

    protected abstract void initViews(View view);

    /**
     * Subclasses that override this call super first, so declineOption is set before their own
     * setup runs.
     */
    protected void onCreateViewFinished() {
        if(getArguments() != null) {
            declineOption = (JobDeclineOption) getArguments().getSerializable("job_decline_option");
        }
    }

    public void setDeclineRequestListener(DeclineRequestListener listener) {
        this.listener = listener;
    }

    public abstract DeclineReason getDeclineReason();
}
