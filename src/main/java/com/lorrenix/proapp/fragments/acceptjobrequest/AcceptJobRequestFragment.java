/*
 * Base class for the screens of the accept-job-request flow. onCreateView inflates the subclass
 * layout, lets the subclass bind its views, and then calls the onCreateViewFinished hook. The
 * flow's shared state and step navigation live in AcceptJobRequestActivity; the protected helpers
 * forward to it. When the fragment is not hosted there, the helpers do nothing or return null or
 * false.
 */
package com.lorrenix.proapp.fragments.acceptjobrequest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorrenix.proapp.activities.AcceptJobRequestActivity;
import com.lorrenix.proapp.entities.JobRequest;
import com.lorrenix.proapp.entities.TimeSlot;

public abstract class AcceptJobRequestFragment extends Fragment {

    /**
     * Layout inflated by onCreateView for this step.
     */
    protected abstract int getLayoutRes();

    /**
     * Called right after inflation, before onCreateViewFinished, so fields are bound by the time
     * the hook runs.
     */
    protected abstract void initViews(View view);

    /**
     * Optional hook that runs once the views are bound; subclasses fill them with data here.
     */
    protected void onCreateViewFinished() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes(), container, false);
        initViews(view);
        onCreateViewFinished();
        return view;
    }

    protected void openNextScreen(Class<? extends AcceptJobRequestFragment> nextScreen,
                                  @Nullable Bundle extras) {
        // When getActivity() is null or another activity, the instanceof test fails and navigation
        // is silently skipped.
        if (getActivity() instanceof AcceptJobRequestActivity) {
            ((AcceptJobRequestActivity) getActivity()).openNextScreen(nextScreen, extras);
        }
    }

    protected void goStepBack() {
        if (getActivity() instanceof AcceptJobRequestActivity) {
            ((AcceptJobRequestActivity) getActivity()).goStepBack();
        }
    }

    protected TimeSlot getSelectedTimeSlot() {
        if (getActivity() instanceof AcceptJobRequestActivity) {
            return ((AcceptJobRequestActivity) getActivity()).getSelectedTimeSlot();
        }
        // Null when not hosted in AcceptJobRequestActivity, so callers cannot tell this apart from
        // "nothing selected".
        return null;
    }

    protected void setSelectedTimeSlot(TimeSlot selectedTimeSlot) {
        if (getActivity() instanceof AcceptJobRequestActivity) {
            ((AcceptJobRequestActivity) getActivity()).setSelectedTimeSlot(selectedTimeSlot);
        }
    }

    protected JobRequest getJobRequest() {
        if (getActivity() instanceof AcceptJobRequestActivity) {
            return ((AcceptJobRequestActivity) getActivity()).getJobRequest();
        }
        return null;
    }

    protected boolean isRescheduling() {
        if (getActivity() instanceof AcceptJobRequestActivity) {
            return ((AcceptJobRequestActivity) getActivity()).isRescheduling();
        }
        // Outside AcceptJobRequestActivity the flow is treated as a first acceptance, not a
        // reschedule.
        return false;
    }
}
