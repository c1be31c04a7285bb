/*
 * Shows the technician's active dispatches, with an update-required chip that narrows the list to
 * dispatches with an active reminder and a banner that counts new job requests. loadData starts
 * two calls: the dispatch list returns to this fragment's own onResponse, which sorts it, marks
 * section headers and rebuilds the reminder list, while job requests go to GetJobRequestsCallback.
 * onStop cancels both stored calls. A deep link either leaves a pending job request id, opened
 * once job requests load, or fetches one dispatch and opens the screen its action names.
 */
package com.lorrenix.proapp.fragments;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.activities.DispatchOverviewActivity;
import com.lorrenix.proapp.activities.JobRequestOverviewActivity;
import com.lorrenix.proapp.activities.JobRequestsActivity;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.JobRequest;
import com.lorrenix.proapp.entities.ServicerStatus;
import com.lorrenix.proapp.helpers.SuperToast;
import com.lorrenix.proapp.helpers.sorters.ActiveDispatchSorter;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.RetrofitCallHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.prefs.ProPrefs;
import com.lorrenix.proapp.utils.ResourcesUtil;
import com.lorrenix.proapp.utils.StringUtil;
import com.lorrenix.proapp.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActiveJobsFragment extends HomeFragment implements Callback<List<Dispatch>> {

    /**
     * True while the update-required chip is on; only showUpdateRequiredDispatches flips it.
     */
    private boolean updateRequiredDispatchesSelected = false;
    /**
     * Dispatches with an active reminder, minus PROCUREMENT_REVIEW and ORDER_PLACED ones. Its size
     * is the chip counter.
     */
    private List<Dispatch> dispatchesWithReminder;
    private List<JobRequest> jobRequests;

    private Call<List<Dispatch>> getDispatchesCall;
    private Call<List<JobRequest>> getJobRequestsCall;

    private TextView tvJobRequestsLabel, tvUpdateRequiredCounter, tvUpdateRequiredLabel;
    private ViewGroup vgUpdateRequiredContainer;

    /**
     * Job request id waiting to be opened from a deep link; -1 means nothing is pending.
     */
    private int jobRequestToOpen = -1;

    @Override
    protected void initViews(View fragmentView) {
        super.initViews(fragmentView);

        View filtersStub = fragmentView.findViewById(R.id.fh_active_jobs_stub);
        // Inflating the stub here runs setupFilters during initViews, which is what assigns the
        // chip views the response handlers use.
        setupFilters(((ViewStub)filtersStub).inflate());

        tvJobRequestsLabel = fragmentView.findViewById(R.id.lajh_job_requests);
        tvJobRequestsLabel.setOnClickListener(view -> {
            openJobRequests();
        });
    }

    @Override
    protected void setupFilters(View container) {
        super.setupFilters(container);

        tvUpdateRequiredCounter = container.findViewById(R.id.lajh_filter_update_required_count);
        tvUpdateRequiredLabel = container.findViewById(R.id.lajh_filter_update_required_label);
        vgUpdateRequiredContainer = container.findViewById(R.id.lajh_filter_update_required);
        vgUpdateRequiredContainer.setOnClickListener(view -> {
            showUpdateRequiredDispatches();
        });
    }

    @Override
    protected void setFilterSelected(int id, String label) {
        super.setFilterSelected(id, label);

        // Choosing a status filter hides the update-required chip; removeFilter brings it back
        // only if some dispatch has a reminder.
        vgUpdateRequiredContainer.setVisibility(View.GONE);
    }

    @Override
    protected void removeFilter() {
        super.removeFilter();

        if(!Util.isListEmpty(dispatchesWithReminder)) {
            vgUpdateRequiredContainer.setVisibility(View.VISIBLE);
        }
    }

    private void showUpdateRequiredDispatches() {
        // Each call flips the chip, so calling it while selected turns it off and returns to the
        // full list.
        updateRequiredDispatchesSelected = !updateRequiredDispatchesSelected;

        vgUpdateRequiredContainer.setSelected(updateRequiredDispatchesSelected);
        // A close icon shows at the end of the label only while selected; resource id 0 means no
        // drawable.
        tvUpdateRequiredLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                updateRequiredDispatchesSelected ? R.drawable.ic_filter_close : 0, 0);

        if(updateRequiredDispatchesSelected) {
            //hide other filtering options
            vgFilterOptions.setVisibility(View.GONE);
            vgFilterValueContainer.setVisibility(View.GONE);

            adapter.setDispatches(dispatchesWithReminder);
            if(Util.isListEmpty(dispatchesWithReminder)) {
                showEmptyMessage();
            } else {
                showRecyclerView();
            }
        } else {
            vgFilterValueContainer.setVisibility(View.VISIBLE);
            showDispatches();
        }
    }

    public void reloadOnResume() {
        setReloadOnResume(true);
    }

    @Override
    public void loadData() {
        super.loadData();

        showProgressBar();
        // The two calls run in parallel and may complete in either order; each callback updates
        // its own views.
        getDispatchesCall = ServiceBuilder.getDispatchWS().getDispatches(ProPrefs.getTechnicianId());
        getDispatchesCall.enqueue(this);

        getJobRequestsCall = ServiceBuilder.getJobRequestWS().getJobRequests();
        getJobRequestsCall.enqueue(new GetJobRequestsCallback());
    }

    @Override
    public void onStop() {
        // Cancelling here stops both loads when the fragment stops; Retrofit then reports each
        // cancelled call through onFailure rather than onResponse.
        RetrofitCallHelper.cancelCalls(getDispatchesCall, getJobRequestsCall);
        super.onStop();
    }

    @Override
    public void onResponse(Call<List<Dispatch>> call, Response<List<Dispatch>> response) {
        // Drops the answer if the fragment is detached or being removed, since the views it
        // updates may be gone.
        if (isDetached() || isRemoving()) return;
        if (ErrorResponseHelper.handleError(getActivity(), response) || Util.isListEmpty(response.body())) {
            // An error response or an empty body resets every list. The reminder list is emptied
            // first, so removeFilter below keeps the chip hidden.
            dispatchesWithReminder = new ArrayList<>();
            dispatches = new ArrayList<>();
            searchDispatches = new ArrayList<>();
            vgUpdateRequiredContainer.setVisibility(View.GONE);
            if (updateRequiredDispatchesSelected) {
                showUpdateRequiredDispatches();
            }
            removeFilter();
            showEmptyMessage();
        } else {
            dispatches = response.body();
            sortDispatches(dispatches);

            if (!Util.isListEmpty(dispatchesWithReminder)) {
                tvUpdateRequiredCounter.setText(String.valueOf(dispatchesWithReminder.size()));
                vgUpdateRequiredContainer.setVisibility(View.VISIBLE);
            } else {
                vgUpdateRequiredContainer.setVisibility(View.GONE);
                if (updateRequiredDispatchesSelected) {
                    // Toggles the chip off, which resets its flag, selection and the filter row.
                    showUpdateRequiredDispatches();
                    adapter.setDispatches(null);
                    removeFilter();
                }
            }

            showDispatches();

            // With a status filter active, the chip stays hidden even when reminders exist,
            // matching setFilterSelected.
            if (selectedServicerStatus != null) {
                vgUpdateRequiredContainer.setVisibility(View.GONE);
            }

            if (vgSearchBar.getVisibility() == View.VISIBLE) {
                // With the search bar open, the search base is rebuilt from the adapter's current
                // list and the typed query runs again on the new data.
                searchDispatches = new ArrayList<>();
                searchDispatches.addAll(adapter.getDispatches());
                performSearch(etSearch.getText().toString());
            }
        }
    }

    /**
     * Sorts in place with ActiveDispatchSorter, then in one pass collects reminder dispatches and
     * flags the first NEEDS_APPOINTMENT dispatch and the first of any other status as headers;
     * e.g. statuses [NEEDS_APPOINTMENT, NEEDS_APPOINTMENT, X, Y] flag items 0 and 2.
     */
    private void sortDispatches(List<Dispatch> dispatches) {
        Collections.sort(dispatches, new ActiveDispatchSorter());

        dispatchesWithReminder = new ArrayList<>();
        this.dispatches = dispatches;

        boolean appointmentSectionPassed = false;
        boolean activeSectionPassed = false;
        for (Dispatch dispatch : dispatches) {
            // Reminder dispatches in PROCUREMENT_REVIEW or ORDER_PLACED are left out of the chip
            // list and its count.
            if (dispatch.isHasActiveReminder() && dispatch.getServicerStatus() != ServicerStatus.PROCUREMENT_REVIEW && dispatch.getServicerStatus() != ServicerStatus.ORDER_PLACED) {
                dispatchesWithReminder.add(dispatch);
            }

            // Appointment section
            if (dispatch.getServicerStatus() == ServicerStatus.NEEDS_APPOINTMENT) {
                // first item is added
                if (!appointmentSectionPassed) {
                    dispatch.setHeaderFlag(true);
                }
                appointmentSectionPassed = true;
            } else {
                // Active section
                // first item is added
                if (!activeSectionPassed) {
                    dispatch.setHeaderFlag(true);
                }
                activeSectionPassed = true;
            }
        }
    }

    @Override
    public void onFailure(Call<List<Dispatch>> call, Throwable t) {
        // Unlike an error response, a failure, including a cancelled call, shows the empty message
        // but keeps the stored lists as they were.
        showEmptyMessage();
        ErrorResponseHelper.handleFailure(getActivity(), t);
    }

    private class GetJobRequestsCallback implements Callback<List<JobRequest>> {

        @Override
        public void onResponse(Call<List<JobRequest>> call, Response<List<JobRequest>> response) {
            // An error or an empty list hides the banner instead of showing a zero count.
            if (ErrorResponseHelper.handleError(getActivity(), response, false) || Util.isListEmpty(response.body())) {
                tvJobRequestsLabel.setVisibility(View.GONE);
            } else {
                int count = response.body().size();
                // The plural lookup needs the activity as context. The count is passed twice, e.g.
                // 2 selects the plural form for 2 and fills 2 into the text.
                if (getActivity() != null) {
                    String message = ResourcesUtil.getPluralString(getActivity(), R.plurals.fh_new_job_requests_message, count, count);
                    tvJobRequestsLabel.setText(StringUtil.getHtmlSpannedText(message));
                    tvJobRequestsLabel.setVisibility(View.VISIBLE);
                    jobRequests = response.body();
                    // Opens a job request that a deep link asked for before this list arrived.
                    handleJobRequestOpening();
                }
            }
        }

        @Override
        public void onFailure(Call<List<JobRequest>> call, Throwable t) {
            ErrorResponseHelper.handleFailure(getActivity(), t);
            tvJobRequestsLabel.setVisibility(View.GONE);
        }
    }

    private void openJobRequests() {
        Intent intent = new Intent(getActivity(), JobRequestsActivity.class);
        startActivityForResult(intent, RC_JOB_REQUESTS);
    }

    private void handleJobRequestOpening() {
        // There is nothing to open without an activity or a pending id.
        if (getActivity() == null || jobRequestToOpen == -1) {
            return;
        }

        if(jobRequests != null) {
            for (JobRequest jobRequest : jobRequests) {
                // A match opens that request and clears the pending id, so a later load does not
                // reopen it. With no match, the id stays pending for the next load.
                if (jobRequest.getId() == jobRequestToOpen) {
                    JobRequestOverviewActivity.startForResult(getActivity(), RC_JOB_REQUEST, jobRequest);
                    //reset jobRequestId
                    jobRequestToOpen = -1;
                }
            }
        }
    }

    /**
     * A null dispatchId means the link targets a job request; otherwise the dispatch is fetched
     * and action chooses the screen.
     */
    public void handleDeepLink(String dispatchId, int jobRequestId, final String action) {
        if (dispatchId == null) {
            //init jobRequestId to open it after jobRequests are loaded
            jobRequestToOpen = jobRequestId;
            //called to handle opening right away if there are already jobRequests loaded
            handleJobRequestOpening();
            return;
        }
        // This call is not stored, so onStop does not cancel it. Its answer is dropped once the
        // fragment has left its activity.
        ServiceBuilder.getDispatchWS().getDispatch(dispatchId).enqueue(new Callback<Dispatch>() {
            @Override
            public void onResponse(Call<Dispatch> call, Response<Dispatch> response) {
                if (!isAdded()) return;
                // An error or empty body shows a general error toast and opens nothing.
                if(ErrorResponseHelper.handleError(getContext(), response, false) || response.body() == null) {
                    SuperToast.show(getContext(), R.string.error_general, R.style.ToastError);
                    return;
                }
                Dispatch dispatch = response.body();
                switch (action) {
                    case "app_link_action_open_dispatch_details":
                        // A dispatch still needing an appointment opens in the job request screen;
                        // any other status opens the dispatch overview with false.
                        if(dispatch.getServicerStatus() == ServicerStatus.NEEDS_APPOINTMENT) {
                            JobRequestOverviewActivity.startForResult(ActiveJobsFragment.this, RC_JOB_REQUEST, dispatch);
                        } else {
                            DispatchOverviewActivity.start(getContext(), dispatch, false);
                        }
                        break;
                    case "app_link_action_set_appointment_time":
                        JobRequestOverviewActivity.startForResult(ActiveJobsFragment.this, RC_JOB_REQUEST, dispatch);
                        break;
                    // Both actions share one case and open the dispatch overview with true, where
                    // the details action passes false.
                    case "app_link_action_create_estimate":
                    case "app_link_action_upload_media":
                        DispatchOverviewActivity.start(getContext(), dispatch, true);
                        break;
                }
            }

            @Override
            public void onFailure(Call<Dispatch> call, Throwable t) {
                ErrorResponseHelper.handleFailure(getContext(), t);
            }
        });
    }
}
