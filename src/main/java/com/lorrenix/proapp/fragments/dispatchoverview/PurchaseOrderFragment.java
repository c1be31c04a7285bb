/*
 * Shows an estimate's purchase orders in one of two ways: a single order's item list with status
 * banners and confirm buttons, or a list of order rows that each open PurchaseOrderActivity.
 * Orders come from the "purchase_order" argument when arguments exist, and otherwise from
 * getPurchaseOrders. populateData picks the single view for exactly one order and the multiple
 * view for any other count. In the single view, item selection in the adapter drives
 * updateActionButton, and the two confirm buttons open dialogs whose success refreshes the orders.
 * When hosted in PurchaseOrderActivity, the estimate is taken from that activity and refreshes
 * also notify it.
 */
package com.lorrenix.proapp.fragments.dispatchoverview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.activities.PurchaseOrderActivity;
import com.lorrenix.proapp.adapters.PurchaseOrdersAdapter;
import com.lorrenix.proapp.dialogs.PurchaseOrderConfirmationDialog;
import com.lorrenix.proapp.dialogs.ShipForRebuildConfirmationDialog;
import com.lorrenix.proapp.dialogs.SuperPopupDialog;
import com.lorrenix.proapp.entities.Estimate;
import com.lorrenix.proapp.entities.PurchaseOrder;
import com.lorrenix.proapp.entities.PurchaseOrderItem;
import com.lorrenix.proapp.entities.PurchaseOrderItemStatus;
import com.lorrenix.proapp.entities.PurchaseOrderItemType;
import com.lorrenix.proapp.helpers.SuperToast;
import com.lorrenix.proapp.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class PurchaseOrderFragment extends DispatchFragment {
  private ViewGroup vgWarningBanner;
  private ViewGroup vgRebuildShippingBanner;
  private ViewGroup vgSingle;
  private ViewGroup vgMultiple;
  private TextView tvPurchaseOrderNumber;
  private TextView tvNoOrders;
  private TextView tvReceivedActionButton;
  private TextView tvShippingActionButton;
  private RecyclerView recyclerView;

  private PurchaseOrdersAdapter adapter;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_purchase_orders, container, false);
    initViews(v);
    if (getArguments() != null) {
      // Unchecked cast: the argument must hold a List of PurchaseOrder. If the value is null,
      // populateData leaves the views as inflated.
      List<PurchaseOrder> orders = (List<PurchaseOrder>) getArguments().getSerializable("purchase_order");
      populateData(orders);
    } else {
      populateData(getPurchaseOrders());
    }
    return v;
  }

  private void populateData(List<PurchaseOrder> purchaseOrders) {
    // A null list changes nothing. Exactly one order uses the single layout. Zero or several
    // orders go to the multiple layout, where zero ends in the no-orders text.
    if (purchaseOrders != null) {
      if (purchaseOrders.size() == 1) {
        populateSinglePurchaseOrder(purchaseOrders.get(0));
      } else {
        populateMultiplePurchaseOrders(purchaseOrders);
      }
    }
  }

  private void initViews(View v) {
    vgWarningBanner = v.findViewById(R.id.fpo_warning_banner);
    vgRebuildShippingBanner = v.findViewById(R.id.fpo_rebuild_shipping_banner);
    vgSingle = v.findViewById(R.id.fpo_single_order_container);
    tvPurchaseOrderNumber = v.findViewById(R.id.fpo_purchase_order_number);
    tvNoOrders = v.findViewById(R.id.fpo_no_orders);
    recyclerView = v.findViewById(R.id.fpo_recycler_view);

    tvReceivedActionButton = v.findViewById(R.id.fpo_received_action_button);
    tvShippingActionButton = v.findViewById(R.id.fpo_shipping_action_button);
    tvReceivedActionButton.setOnClickListener(view -> onReceivedActionButtonClicked());
    tvShippingActionButton.setOnClickListener(view -> onShippingActionButtonClicked());

    vgMultiple = v.findViewById(R.id.fpo_multiple_orders_container);
    // The order number is hidden inside PurchaseOrderActivity and shown in other hosts.
    tvPurchaseOrderNumber.setVisibility(getActivity() instanceof PurchaseOrderActivity ? View.GONE : View.VISIBLE);
  }

  public void populateSinglePurchaseOrder(PurchaseOrder purchaseOrder) {
    // For a null order or one with no items, only the no-orders text is made visible; the single
    // and multiple containers keep their current visibility.
    if (purchaseOrder != null && !Util.isListEmpty(purchaseOrder.getItems())) {
      tvPurchaseOrderNumber.setText(purchaseOrder.getOrderTitle());
      populateBannerAndActionButton(purchaseOrder.getItems());
      populateAdapter(purchaseOrder.getItems());
      vgSingle.setVisibility(View.VISIBLE);
      vgMultiple.setVisibility(View.GONE);
      tvNoOrders.setVisibility(View.GONE);
    } else {
      tvNoOrders.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Banners and buttons are hidden first, so a refresh drops those whose items have moved on. One
   * item in the matching status is enough to show them.
   */
  private void populateBannerAndActionButton(List<PurchaseOrderItem> items) {
    vgWarningBanner.setVisibility(View.GONE);
    vgRebuildShippingBanner.setVisibility(View.GONE);
    tvShippingActionButton.setVisibility(View.GONE);
    tvReceivedActionButton.setVisibility(View.GONE);
    // Each status is checked on its own, so one list can show both banners and both buttons at
    // once.
    for (PurchaseOrderItem item : items) {
      if (item.getStatus() == PurchaseOrderItemStatus.RETURN_REQUESTED) {
        vgWarningBanner.setVisibility(View.VISIBLE);
      }

      if (item.getStatus() == PurchaseOrderItemStatus.PENDING_SHIPPING_FOR_REBUILD) {
        vgRebuildShippingBanner.setVisibility(View.VISIBLE);
        tvShippingActionButton.setVisibility(View.VISIBLE);
      }

      if (item.getStatus() == PurchaseOrderItemStatus.PENDING_SERVICER_CONFIRMATION) {
        tvReceivedActionButton.setVisibility(View.VISIBLE);
      }
    }
  }

  private void populateAdapter(List<PurchaseOrderItem> items) {
    // Runs before the adapter is built, so the adapter receives the list with parents linked and
    // filtered core items already removed from it.
    prepareItems(items);
    // Resets both buttons to their disabled labels. The empty list takes the early return, so
    // adapter is never read while it is still null or still holds the previous order.
    updateActionButton(new ArrayList<>());

    adapter = new PurchaseOrdersAdapter();
    adapter.setItems(items);
    // Each selection change recomputes both buttons from the adapter's current selection.
    adapter.setCallback(
        () -> updateActionButton(adapter.getSelectedItems())
    );
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    // Added once, so a refresh does not stack another divider.
    if (recyclerView.getItemDecorationCount() == 0) {
      recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
    }
    recyclerView.setAdapter(adapter);
  }

  // Links core items to their parent and drops those whose parent still awaits servicer confirmation
  private void prepareItems(List<PurchaseOrderItem> items) {
    // Removals are collected and applied after the loops, because changing items while for-each
    // loops run over the same list would break their iterators.
    List<PurchaseOrderItem> itemsToRemove = new ArrayList<>();
    for (PurchaseOrderItem item : items) {
      if (item.getType() == PurchaseOrderItemType.CORE) {
        // A linear search per core item, so the work grows with the square of the list size; break
        // keeps the first item whose id matches. Example: for [A with id 1 pending servicer
        // confirmation, C of type CORE with parent id 1], C gets A as its parent and is removed,
        // while A stays.
        for (PurchaseOrderItem potentialParent : items) {
          if (item.getParentPurchaseOrderItemId().equals(potentialParent.getId())) {
            item.setParent(potentialParent);
            if (potentialParent.getStatus() == PurchaseOrderItemStatus.PENDING_SERVICER_CONFIRMATION) {
              itemsToRemove.add(item);
            }
            break;
          }
        }
      }
    }
    items.removeAll(itemsToRemove);
  }

  private void updateActionButton(List<PurchaseOrderItem> selectedItems) {
    // The selectedItems argument only decides this empty case; the counts below are read from the
    // adapter.
    if (selectedItems.isEmpty()) {
      tvReceivedActionButton.setText(R.string.confirm_received);
      tvReceivedActionButton.setEnabled(false);
      tvShippingActionButton.setText(R.string.confirm_shipping);
      tvShippingActionButton.setEnabled(false);
      return;
    }

    // Example: with 2 received items and no shipping items selected, the received button is
    // enabled with 2 in its label and the shipping button is disabled.
    int receivedItemsCount = adapter.getSelectedReceivedItems().size();
    int shippingItemsCount = adapter.getSelectedShippingItems().size();
    if (receivedItemsCount > 0) {
      tvReceivedActionButton.setText(getString(R.string.confirm_received_placeholder, receivedItemsCount));
      tvReceivedActionButton.setEnabled(true);
    } else {
      tvReceivedActionButton.setText(getString(R.string.confirm_received));
      tvReceivedActionButton.setEnabled(false);
    }
    if (shippingItemsCount > 0) {
      tvShippingActionButton.setText(getString(R.string.confirm_shipping_placeholder, shippingItemsCount));
      tvShippingActionButton.setEnabled(true);
    } else {
      tvShippingActionButton.setText(R.string.confirm_shipping);
      tvShippingActionButton.setEnabled(false);
    }
  }

  public void populateMultiplePurchaseOrders(List<PurchaseOrder> orders) {
    // Rows are rebuilt from scratch on each call, so a refresh does not append duplicates.
    vgMultiple.removeAllViews();
    for (PurchaseOrder order : orders) {
      // Orders with no items get no row at all.
      if (!Util.isListEmpty(order.getItems())) {
        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_purchase_order, vgMultiple, false);
        TextView tvStatus = itemView.findViewById(R.id.ipo_order_status);
        TextView tvOrderTitle = itemView.findViewById(R.id.ipo_order_title);

        tvOrderTitle.setText(order.getOrderTitle());

        boolean havePendingItemsForConfirm = false;
        boolean havePendingItemsForReturn = false;
        for (PurchaseOrderItem item : order.getItems()) {
          if (item.getStatus() == PurchaseOrderItemStatus.PENDING_SERVICER_CONFIRMATION) {
            havePendingItemsForConfirm = true;
          }
          if (item.getStatus() == PurchaseOrderItemStatus.RETURN_REQUESTED) {
            havePendingItemsForReturn = true;
          }
        }

        // When both flags are set the combined text wins; an order with neither flag gets an empty
        // status.
        if (havePendingItemsForConfirm && havePendingItemsForReturn) {
          tvStatus.setText(R.string.fpo_have_items_for_confirm_return);
        } else if (havePendingItemsForConfirm) {
          tvStatus.setText(R.string.fpo_have_items_for_confirm);
        } else if (havePendingItemsForReturn) {
          tvStatus.setText(R.string.fpo_have_items_for_return);
        } else {
          tvStatus.setText("");
        }
        // The lambda captures this row's order, while getEstimate is called at click time.
        itemView.setOnClickListener(view -> PurchaseOrderActivity.open(getActivity(), order, getEstimate()));
        vgMultiple.addView(itemView);
      }
    }
    vgSingle.setVisibility(View.GONE);
    // The no-orders text appears only when no order produced a row; the single container is always
    // hidden on this path.
    tvNoOrders.setVisibility(vgMultiple.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    vgMultiple.setVisibility(vgMultiple.getChildCount() > 0 ? View.VISIBLE : View.GONE);
  }

  private void onReceivedActionButtonClicked() {
    // getEstimate must not return null here, because its id is read directly; only the selected
    // items awaiting receipt are passed to the dialog.
    PurchaseOrderConfirmationDialog dialog = new PurchaseOrderConfirmationDialog(
        getContext(),
        adapter.getSelectedReceivedItems(),
        getEstimate().getId()
    );
    // On confirmation a success toast is shown and the orders are refreshed.
    dialog.setConfirmationCallback(() -> {
      SuperToast.show(getContext(), R.string.fpo_items_confirmed, R.style.ToastSuccess);
      refreshPurchaseOrders();
    });
    dialog.show();
  }

  private void onShippingActionButtonClicked() {
    ShipForRebuildConfirmationDialog dialog = new ShipForRebuildConfirmationDialog(
        getContext(),
        adapter.getSelectedShippingItems(),
        getEstimate().getId()
    );
    dialog.setConfirmationCallback(() -> {
      // The refresh is started before the explanatory popup opens, so the list updates behind it.
      refreshPurchaseOrders();
      SuperPopupDialog popupDialog = new SuperPopupDialog(getContext());
      popupDialog.setTitle(R.string.confirmed_shipping_dialog_title);
      popupDialog.setMessage(HtmlCompat.fromHtml(getString(R.string.confirmed_shipping_dialog_description), HtmlCompat.FROM_HTML_MODE_LEGACY));
      popupDialog.setActionButton(R.string.ok_got_it, dlg -> dlg.dismiss());
      popupDialog.show();
    });
    dialog.show();
  }

  @Override
  protected Estimate getEstimate() {
    // Inside PurchaseOrderActivity the activity holds the estimate; in any other host the
    // inherited DispatchFragment version is used.
    if (getActivity() instanceof PurchaseOrderActivity) {
      return ((PurchaseOrderActivity) getActivity()).getEstimate();
    } else {
      return super.getEstimate();
    }
  }

  @Override
  protected void refreshPurchaseOrders() {
    // PurchaseOrderActivity is told first, and then the inherited refresh runs in every host.
    if (getActivity() instanceof PurchaseOrderActivity) {
      ((PurchaseOrderActivity) getActivity()).onOrdersConfirmed();
    }
    super.refreshPurchaseOrders();
  }

  /**
   * The single method takes no arguments, so a listener learns only that the selection changed and
   * must read the current selection itself.
   */
  public interface PurchaseOrderSelectionListener {
    void onItemSelectionChange();
  }

  public void updateData() {
    // Reloads from getPurchaseOrders and ignores any "purchase_order" argument given when the
    // fragment was created.
    populateData(getPurchaseOrders());
  }
}
