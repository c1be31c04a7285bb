/*
 * Shows the signed-in technician's initials, name and servicer name in the drawer header and
 * handles the drawer's menu items. The header is first filled from the technician stored in
 * ProPrefs, then refreshed by an asynchronous request whose successful result is written back to
 * ProPrefs. Each menu click closes the drawer supplied through setDrawerLayout, then hands
 * navigation to HomeActivity, opens the feedback form or starts SettingsActivity. A refresh result
 * from settings runs the request again. setDrawerLayout must be called before any item is clicked,
 * because every click handler uses drawerLayout.
 */
package com.lorrenix.proapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.activities.HomeActivity;
import com.lorrenix.proapp.activities.SettingsActivity;
import com.lorrenix.proapp.constants.Codes;
import com.lorrenix.proapp.entities.Permission;
import com.lorrenix.proapp.entities.Technician;
import com.lorrenix.proapp.helpers.AndroidActions;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.RetrofitCallHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.prefs.ProPrefs;
import com.lorrenix.proapp.utils.Util;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NavigationDrawerFragment extends Fragment implements View.OnClickListener, Callback<Technician> {

    /**
     * Identifies the settings launch so onActivityResult can tell its result apart from others.
     */
    private static final int REQUEST_CODE_SETTINGS = 200;

    private TextView tvInitials;
    private TextView tvTechnicianName;
    private TextView tvServicerName;
    /**
     * Kept as a field because populateData shows or hides this item on every refresh, not only
     * when views are built.
     */
    private TextView tvJobHistory;

    /**
     * Stays null until setDrawerLayout is called; each click handler dereferences it.
     */
    private DrawerLayout drawerLayout;
    /**
     * The request currently in flight. A reload cancels it, and onDestroy cancels it, so only the
     * latest request reaches the callbacks.
     */
    private Call<Technician> getTechnicianCall;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails at attach time, because the click handlers cast getActivity() to HomeActivity to
        // open fragments.
        if (!(context instanceof HomeActivity)) {
            throw new ClassCastException(
                    "NavigationDrawerFragment must be used inside HomeActivity.class");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // Views are bound and filled from stored data first; the network answer arrives later
        // through onResponse and overwrites them.
        initViews(view);
        loadTechnicianData();

        return view;
    }

    private void loadTechnicianData() {
        // A reload from settings can start while an earlier request is pending, so the earlier one
        // is cancelled first.
        if (getTechnicianCall != null) {
            getTechnicianCall.cancel();
        }

        getTechnicianCall = ServiceBuilder.getTechnicianWS().getCurrentTechnician();
        // This fragment is the callback, so results come back in onResponse or onFailure.
        getTechnicianCall.enqueue(this);
    }

    private void initViews(View view) {
        setupHeader(view);
        view.findViewById(R.id.fnd_item_active_jobs).setOnClickListener(this::onClick);
        tvJobHistory = view.findViewById(R.id.fnd_item_job_history);
        tvJobHistory.setOnClickListener(this::onClick);
        view.findViewById(R.id.fnd_item_feedback).setOnClickListener(this::onClick);
        view.findViewById(R.id.fnd_item_tutorials_faq).setOnClickListener(this::onClick);
        view.findViewById(R.id.fnd_item_settings).setOnClickListener(this::onClick);

        // Shows the stored technician at once, before the request answers.
        populateData(ProPrefs.getTechnician());
    }

    private void setupHeader(View view) {
        tvInitials = view.findViewById(R.id.fnd_initials);
        tvTechnicianName = view.findViewById(R.id.fnd_technician_name);
        tvServicerName = view.findViewById(R.id.fnd_servicer_name);
    }

    private void populateData(Technician technician) {
        // Stores what is shown, so the next drawer built starts from the latest data.
        ProPrefs.putTechnician(technician);

        tvInitials.setText(technician.getInitials());
        tvTechnicianName.setText(technician.getName());
        tvServicerName.setText(technician.getServicerName());

        // History is hidden only when the permission list has entries and lacks
        // VIEW_COMPLETED_JOBS. An empty list keeps it visible. For example, a list holding other
        // permissions but not VIEW_COMPLETED_JOBS gives GONE, while an empty list gives VISIBLE.
        if (!Util.isListEmpty(technician.getPermissions())
                && !technician.getPermissions().contains(Permission.VIEW_COMPLETED_JOBS)) {
            tvJobHistory.setVisibility(View.GONE);
        } else {
            tvJobHistory.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        RetrofitCallHelper.cancelCalls(getTechnicianCall);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.fnd_item_active_jobs:
                onActiveJobsClicked();
                break;
            case R.id.fnd_item_job_history:
                onJobHistoryClicked();
                break;
            case R.id.fnd_item_feedback:
                onFeedbackClicked();
                break;
            case R.id.fnd_item_tutorials_faq:
                onTutorialsAndFaqClicked();
                break;
            case R.id.fnd_item_settings:
                onSettingsClicked();
                break;
        }
    }

    private void onActiveJobsClicked() {
        drawerLayout.closeDrawer(GravityCompat.START);
        ((HomeActivity) getActivity()).openFragment(ActiveJobsFragment.class);
    }

    private void onJobHistoryClicked() {
        drawerLayout.closeDrawer(GravityCompat.START);
        ((HomeActivity) getActivity()).openFragment(JobHistoryFragment.class);
    }

    private void onFeedbackClicked() {
        drawerLayout.closeDrawer(GravityCompat.START);

        AndroidActions.openUrl(getContext(),
                "https://form.asana.com/?hash=YOUR_FORM_HASH&id=YOUR_FORM_ID");
    }

    /**
     * Only closes the drawer; nothing else is opened.
     */
    private void onTutorialsAndFaqClicked() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    private void onSettingsClicked() {
        drawerLayout.closeDrawer(GravityCompat.START);

        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        // Started from the fragment, not the activity, so the result is delivered to this
        // fragment's onActivityResult.
        startActivityForResult(intent, REQUEST_CODE_SETTINGS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when both the request code and the refresh result match; every other result
        // is ignored.
        if (requestCode == REQUEST_CODE_SETTINGS && resultCode == Codes.RESULT_CODE_REFRESH) {
            loadTechnicianData();
        }
    }

    @Override
    public void onResponse(Call<Technician> call, Response<Technician> response) {
        // The answer can arrive after the fragment has left its activity, so it is dropped rather
        // than touching views.
        if (getActivity() == null || isDetached() || isRemoving()) {
            return;
        }

        // The body is shown only when handleError returns false.
        if (!ErrorResponseHelper.handleError(getActivity(), response)) {
            populateData(response.body());
        }
    }

    @Override
    public void onFailure(Call<Technician> call, Throwable t) {
        ErrorResponseHelper.handleFailure(getActivity(), t);
    }

    /**
     * Must be called by the host before the user can click a drawer item.
     */
    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }
}
