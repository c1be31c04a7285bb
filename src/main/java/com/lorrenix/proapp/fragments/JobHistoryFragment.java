/*
 * Job history screen: it adds a title, the history filter bar inflated from a ViewStub, and a
 * request for the technician's past dispatches. Each loadData starts the base purchase-order
 * request and this dispatch request together; either may finish first, and applyPurchaseOrders
 * runs on both paths. The fragment is its own Retrofit callback and stores the sorted result in
 * dispatches before showDispatches applies the filter and flags.
 */
package com.lorrenix.proapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.helpers.sorters.PastDispatchSorter;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.RetrofitCallHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.prefs.ProPrefs;
import com.lorrenix.proapp.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * JobHistoryFragment
 * <br/><br/>
 * Fragment for displaying past dispatches of the technician
 */
public class JobHistoryFragment extends HomeFragment implements Callback<List<Dispatch>> {

    private Call<List<Dispatch>> getPastDispatchesCall;

    /**
     * The title is set after base creation because tvTitle is bound in initViews.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setTitle(R.string.job_history);

        return view;
    }

    /**
     * Runs inside the base onCreateView before loadData, so the filter views exist before any
     * response arrives.
     */
    @Override
    protected void initViews(View view) {
        super.initViews(view);
        setupFilters(((ViewStub) view.findViewById(R.id.fh_history_jobs_stub))
                .inflate());
    }

    @Override
    public void loadData() {
        super.loadData();
        showProgressBar();

        // The technician id is read from ProPrefs on every load.
        getPastDispatchesCall = ServiceBuilder.getDispatchWS().getPastDispatches(ProPrefs.getTechnicianId());
        getPastDispatchesCall.enqueue(this);
    }

    @Override
    public void onDestroy() {
        RetrofitCallHelper.cancelCalls(getPastDispatchesCall);
        super.onDestroy();
    }

    /**
     * Sorts the list in place with PastDispatchSorter. If the search bar is open, the snapshot is
     * taken again from the new filtered list and the current text is searched again. An error or
     * an empty body shows the empty message and resets dispatches to an empty list, so later
     * filter changes show nothing.
     */
    @Override
    public void onResponse(Call<List<Dispatch>> call, Response<List<Dispatch>> response) {
        if (!ErrorResponseHelper.handleError(getActivity(), response)) {
            if (!Util.isListEmpty(response.body())) {
                dispatches = response.body();
                Collections.sort(dispatches, new PastDispatchSorter());

                // showDispatches right after replaces this with the filtered list.
                adapter.setDispatches(dispatches);
                showDispatches();

                if (vgSearchBar.getVisibility() == View.VISIBLE) {
                    searchDispatches = new ArrayList<>();
                    searchDispatches.addAll(adapter.getDispatches());
                    performSearch(etSearch.getText().toString());
                }
            } else {
                showEmptyMessage();
                dispatches = new ArrayList<>();
            }
        } else {
            showEmptyMessage();
            dispatches = new ArrayList<>();
        }
    }

    /**
     * dispatches keeps its previous value; only the empty message is shown and the failure is
     * handed to ErrorResponseHelper.
     */
    @Override
    public void onFailure(Call<List<Dispatch>> call, Throwable t) {
        showEmptyMessage();
        ErrorResponseHelper.handleFailure(getActivity(), t);
    }
}
