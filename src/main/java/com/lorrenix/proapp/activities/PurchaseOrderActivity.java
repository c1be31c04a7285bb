/*
 * Hosts the PurchaseOrderFragment declared in the layout to show a single purchase order, with the
 * order's title in the header. It is opened for result with
 * DispatchOverviewActivity.RC_PURCHASE_ORDERS. The order goes to the fragment as a one-element
 * list argument and is also pushed directly whenever a fragment attaches. getEstimate exposes the
 * estimate it received. onOrdersConfirmed returns Codes.RESULT_CODE_REFRESH and closes the screen.
 */
package com.lorrenix.proapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.constants.Codes;
import com.lorrenix.proapp.entities.Estimate;
import com.lorrenix.proapp.entities.PurchaseOrder;
import com.lorrenix.proapp.fragments.dispatchoverview.PurchaseOrderFragment;

import java.io.Serializable;
import java.util.Collections;

public class PurchaseOrderActivity extends AppCompatActivity {

    private PurchaseOrderFragment purchaseOrderFragment;
    private PurchaseOrder purchaseOrder;
    private Estimate estimate;

    public static void open(Activity activity, PurchaseOrder purchaseOrder,
                            Estimate estimate) {
        Intent intent = new Intent(activity, PurchaseOrderActivity.class);
        intent.putExtra("purchase_order", purchaseOrder);
        intent.putExtra("estimate", estimate);
        activity.startActivityForResult(intent, DispatchOverviewActivity.RC_PURCHASE_ORDERS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_order);

        findViewById(R.id.vh_back_arrow).setOnClickListener(v -> onBackPressed());

        // The fragment comes from the inflated layout rather than a transaction.
        purchaseOrderFragment =
            (PurchaseOrderFragment) getSupportFragmentManager().findFragmentById(
                R.id.apo_purchase_order_fragment);

        estimate =
            (Estimate) getIntent().getSerializableExtra("estimate");
        purchaseOrder = (PurchaseOrder) getIntent().getSerializableExtra(
            "purchase_order");
        TextView tvTitle = findViewById(R.id.vh_title);
        tvTitle.setText(purchaseOrder.getOrderTitle());

        Bundle args = new Bundle();
        // Wrapped in a one-element list under the "purchase_order" key.
        args.putSerializable("purchase_order",
            (Serializable) Collections.singletonList(purchaseOrder));
        purchaseOrderFragment.setArguments(args);

        // Fires for every fragment that attaches to this manager, and each time it fills the
        // hosted fragment with the same order.
        getSupportFragmentManager()
            .addFragmentOnAttachListener((fragmentManager, fragment) ->
                purchaseOrderFragment.populateSinglePurchaseOrder(purchaseOrder));
    }

    public Estimate getEstimate() {
        return estimate;
    }

    public void onOrdersConfirmed() {
        setResult(Codes.RESULT_CODE_REFRESH);
        finish();
    }
}
