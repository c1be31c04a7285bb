/*
 * Base class for the dispatch overview tabs. Data getters and actions forward to the host
 * DispatchOverviewActivity; when the host is some other activity, they return null or false, or do
 * nothing. A local receiver for "dispatch_updated" calls populateData right away if the fragment
 * is resumed; otherwise it sets a flag so that onResume calls it later. The onDispatchUpdated hook
 * runs on every broadcast either way. Subclasses fill in populateData and onDispatchUpdated and
 * use the helpers to read and change the host's data.
 */
package com.lorrenix.proapp.fragments.dispatchoverview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrenix.proapp.activities.DispatchOverviewActivity;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.Estimate;
import com.lorrenix.proapp.entities.PurchaseOrder;
import com.lorrenix.proapp.entities.PurchaseOrderItem;
import com.lorrenix.proapp.entities.PurchaseOrderItemStatus;
import com.lorrenix.proapp.utils.Util;

import java.util.List;

public class DispatchFragment extends Fragment {
    /**
     * Set when a broadcast arrives while the fragment is not resumed. It is cleared before
     * populateData runs, so several broadcasts while paused lead to a single repopulate.
     */
    private boolean repopulateOnResume;
    private BroadcastReceiver dispatchUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isResumed())
                populateData();
            else
                repopulateOnResume = true;

            // This runs even when repopulating is deferred, so the hook can see the update before
            // the view is refreshed.
            onDispatchUpdated();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IntentFilter filter = new IntentFilter("dispatch_updated");
        // Listens for local "dispatch_updated" broadcasts. Subclasses that override onCreateView
        // without calling this one never register and get no updates. A view created again (the
        // fragment kept) first drops the earlier registration, so each broadcast runs once.
        LocalBroadcastManager.getInstance(inflater.getContext()).unregisterReceiver(dispatchUpdatedReceiver);
        LocalBroadcastManager.getInstance(inflater.getContext()).registerReceiver(dispatchUpdatedReceiver, filter);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (repopulateOnResume) {
            repopulateOnResume = false;
            populateData();
        }
    }

    @Override
    public void onDestroy() {
        // LocalBroadcastManager.getInstance returns one instance per application, so the activity
        // context here reaches the same manager the receiver was registered with.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dispatchUpdatedReceiver);

        super.onDestroy();
    }

    /**
     * Empty hook for subclasses, called on each "dispatch_updated" broadcast.
     */
    protected void onDispatchUpdated() {
    }

    /**
     * Empty hook that subclasses override to redraw from the host's data.
     */
    protected void populateData() {
    }

    protected Dispatch getDispatch() {
        if (getActivity() instanceof DispatchOverviewActivity)
            return ((DispatchOverviewActivity) getActivity()).getDispatch();
        else
            return null;
    }

    protected Estimate getEstimate() {
        if (getActivity() instanceof DispatchOverviewActivity)
            return ((DispatchOverviewActivity) getActivity()).getEstimate();
        else
            return null;
    }

    protected List<PurchaseOrder> getPurchaseOrders() {
        if (getActivity() instanceof DispatchOverviewActivity)
            return ((DispatchOverviewActivity) getActivity()).getPurchaseOrders();
        else
            return null;
    }

    /**
     * Scans every item of every purchase order and returns true at the first item whose status
     * equals the given one. It returns false when there is no DispatchOverviewActivity host, when
     * the order list is null or empty, or when nothing matches. Orders with no items are skipped.
     */
    protected boolean hasPurchaseOrderItemStatus(PurchaseOrderItemStatus status) {
        if (getActivity() instanceof DispatchOverviewActivity) {
            List<PurchaseOrder> orders = getPurchaseOrders();
            if (!Util.isListEmpty(orders)) {
                for (PurchaseOrder order : orders) {
                    if (Util.isListEmpty(order.getItems())) continue;

                    for (PurchaseOrderItem item : order.getItems()) {
                        if (item.getStatus() == status) return true;
                    }
                }
            }
        }
        return false;
    }

    protected void refreshPurchaseOrders() {
        // Only asks the host to fetch again; this method returns nothing.
        if (getActivity() instanceof DispatchOverviewActivity)
            ((DispatchOverviewActivity) getActivity()).fetchPurchaseOrders();
    }

    protected void setEstimate(Estimate estimate) {
        if (getActivity() instanceof DispatchOverviewActivity)
            ((DispatchOverviewActivity) getActivity()).setEstimate(estimate);
    }

    protected void onCompleteClicked() {
        if (getActivity() instanceof DispatchOverviewActivity)
            ((DispatchOverviewActivity) getActivity()).onCompleteClicked();
    }

    protected void openClientsPlanCoverage() {
        if (getActivity() instanceof DispatchOverviewActivity)
            ((DispatchOverviewActivity) getActivity()).openClientsPlanCoverage();
    }

    /**
     * Unlike the other helpers, this casts with no type check, so it requires the host to be a
     * DispatchOverviewActivity.
     */
    protected void openEstimateTab() {
        ((DispatchOverviewActivity) getActivity()).openEstimateTab();
    }
}
