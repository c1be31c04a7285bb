/*
 * Supplies the dispatch screen's tabs: an overview, an estimate and, when it applies, a purchase
 * order. setEstimate and setPurchaseOrders store data and call notifyDataSetChanged, which makes
 * the pager recount tabs and ask getItemPosition about each live fragment. That method either
 * pushes the new data into a fragment it keeps or answers POSITION_NONE, so the pager drops the
 * fragment and calls getItem for a new one.
 */
package com.lorrenix.proapp.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lorrenix.proapp.ProApp;
import com.lorrenix.proapp.R;
import com.lorrenix.proapp.entities.Estimate;
import com.lorrenix.proapp.entities.PurchaseOrder;
import com.lorrenix.proapp.fragments.dispatchoverview.DispatchEstimateFragment;
import com.lorrenix.proapp.fragments.dispatchoverview.DispatchOverviewFragment;
import com.lorrenix.proapp.fragments.dispatchoverview.FormBasedEstimateFragment;
import com.lorrenix.proapp.fragments.dispatchoverview.PurchaseOrderFragment;
import com.lorrenix.proapp.utils.Util;

import java.util.List;

public class DispatchOverviewPagerAdapter extends FragmentStatePagerAdapter {

    private Estimate estimate;
    private List<PurchaseOrder> purchaseOrders;

    public DispatchOverviewPagerAdapter(@NonNull FragmentManager fragmentManager, int behavior) {
        super(fragmentManager, behavior);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                // A null estimate also lands on the form-based fragment; only a known estimate
                // that is not form-based gets the other one.
                if (estimate != null && !estimate.isFormBasedEstimate()) {
                    return new DispatchEstimateFragment();
                } else {
                    return new FormBasedEstimateFragment();
                }
            case 2:
                return new PurchaseOrderFragment();
            default:
                return new DispatchOverviewFragment();
        }
    }

    @Override
    public int getCount() {
        // There are three tabs only when the estimate exists, is accepted and at least one
        // purchase order has items; an accepted estimate whose orders all have empty item lists
        // still gives two.
        if (estimate == null || !estimate.isAccepted() || !hasPurchaseOrderItems()) {
            return 2;
        } else {
            return 3;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 1:
                return ProApp.getContext().getString(R.string.estimate);
            case 2:
                return ProApp.getContext().getString(R.string.purchase_order);
            default:
                return ProApp.getContext().getString(R.string.overview);
        }
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        if (object instanceof DispatchOverviewFragment) {
            if (hasPurchaseOrderItems()) {
                ((DispatchOverviewFragment) object).populateAdditionalOrderPlacedInfo();
            }
            // The overview tab is always kept and refreshed in place, never recreated.
            return POSITION_UNCHANGED;
        }
        if (object instanceof FormBasedEstimateFragment) {
            // A form-based fragment is kept only while the estimate is form-based; otherwise it
            // falls through to POSITION_NONE and getItem builds the matching fragment. A
            // DispatchEstimateFragment matches no branch, so it is replaced on every change.
            if (estimate != null && estimate.isFormBasedEstimate()) {
                ((FormBasedEstimateFragment) object).setEstimate(estimate);
                return POSITION_UNCHANGED;
            }
        }
        if (object instanceof PurchaseOrderFragment && hasPurchaseOrderItems()) {
            ((PurchaseOrderFragment) object).updateData();
            return POSITION_UNCHANGED;
        }
        return POSITION_NONE;
    }

    public void setEstimate(Estimate estimate) {
        this.estimate = estimate;
        notifyDataSetChanged();
    }

    public void setPurchaseOrders(List<PurchaseOrder> purchaseOrders) {
        this.purchaseOrders = purchaseOrders;
        notifyDataSetChanged();
    }

    private boolean hasPurchaseOrderItems() {
        if (purchaseOrders != null) {
            for (PurchaseOrder po : purchaseOrders) {
                if (!Util.isListEmpty(po.getItems())) return true;
            }
        }

        return false;
    }
}
