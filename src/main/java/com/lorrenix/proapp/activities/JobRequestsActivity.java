package com.lorrenix.proapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.JobRequestsAdapter;
import com.lorrenix.proapp.constants.Codes;
import com.lorrenix.proapp.entities.JobRequest;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.RetrofitCallHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.utils.Util;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists open job requests and is itself the callback for the list call.
 */
public class JobRequestsActivity extends AppCompatActivity implements Callback<List<JobRequest>> {

    /**
     * Also the result code this screen forwards when a request is acted on; the two values
     * coincide but serve different roles.
     */
    private static final int RC_OVERVIEW = 100;

    private Call<List<JobRequest>> getJobRequestsCall;

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvEmptyMessage;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private JobRequestsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_requests);

        initViews();

        loadData();
    }

    private void initViews() {
        findViewById(R.id.vh_back_arrow).setOnClickListener(v -> onBackPressed());
        ((TextView) findViewById(R.id.vh_title)).setText(R.string.job_requests);

        tvEmptyMessage = findViewById(R.id.ajb_empty_message);
        progressBar = findViewById(R.id.ajb_progress_bar);
        setupRecyclerView();
    }

    protected void setupRecyclerView() {
        swipeRefreshLayout = findViewById(R.id.ajb_swipe_refresh_layout);
        // Pull-to-refresh reloads the list through the same path as the first load.
        swipeRefreshLayout.setOnRefreshListener(this::loadData);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        recyclerView = findViewById(R.id.ajb_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        adapter = new JobRequestsAdapter(view -> onJobRequestClicked((JobRequest) view.getTag()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        RetrofitCallHelper.cancelCalls(getJobRequestsCall);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list reloads after any return from the overview, whatever the result.
        if (requestCode == RC_OVERVIEW) {
            loadData();
        }

        // Passes the custom code on to this screen's caller but does not finish.
        if (resultCode == Codes.RESULT_CODE_REFRESH) {
            setResult(Codes.RESULT_CODE_REFRESH);
        }
    }

    private void onJobRequestClicked(JobRequest jobRequest) {
        JobRequestOverviewActivity.startForResult(this, RC_OVERVIEW, jobRequest);
    }

    private void loadData() {
        // The swipe spinner is stopped at once; the progress bar shows loading instead.
        swipeRefreshLayout.setRefreshing(false);
        showProgressBar();
        // Each load replaces the stored call, so onDestroy cancels the latest one.
        getJobRequestsCall = ServiceBuilder.getJobRequestWS().getJobRequests();
        getJobRequestsCall.enqueue(this);
    }

    /**
     * The three show methods leave exactly one of progress bar, list and empty message visible.
     */
    protected void showEmptyMessage() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        tvEmptyMessage.setVisibility(View.VISIBLE);
    }

    protected void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        tvEmptyMessage.setVisibility(View.GONE);
    }

    protected void showRecyclerView() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        tvEmptyMessage.setVisibility(View.GONE);
    }

    @Override
    public void onResponse(@NonNull Call<List<JobRequest>> call,
                           @NonNull Response<List<JobRequest>> response) {
        // An error response and an empty or null list both end in the empty message.
        if (ErrorResponseHelper.handleError(this, response)
                || Util.isListEmpty(response.body())) {
            showEmptyMessage();
        } else {
            adapter.setJobRequests(response.body());
            showRecyclerView();
        }
    }

    @Override
    public void onFailure(@NonNull Call<List<JobRequest>> call, @NonNull Throwable t) {
        showEmptyMessage();
        ErrorResponseHelper.handleFailure(this, t);
    }
}
