/*
 * Base screen for a list of dispatches with a search bar, a status filter and pull-to-refresh.
 * Subclasses fill dispatches and call showDispatches. showDispatches copies purchase-order flags
 * onto those dispatches, keeps the ones matching selectedServicerStatus, hands them to the
 * adapter, and then shows exactly one of the progress bar, the list or the empty message. Search
 * works on a snapshot taken when the search bar opens and is driven by a debounced text stream.
 * loadData runs on creation, on swipe, and on the first resume after a child screen asks for a
 * refresh; here it fetches purchase orders awaiting the servicer, and subclasses extend it to
 * fetch the dispatches.
 */
package com.lorrenix.proapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.activities.DispatchOverviewActivity;
import com.lorrenix.proapp.activities.HomeActivity;
import com.lorrenix.proapp.activities.JobRequestOverviewActivity;
import com.lorrenix.proapp.adapters.DispatchesAdapter;
import com.lorrenix.proapp.constants.Codes;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.PurchaseOrder;
import com.lorrenix.proapp.entities.PurchaseOrderItem;
import com.lorrenix.proapp.entities.PurchaseOrderItemStatus;
import com.lorrenix.proapp.entities.ServicerStatus;
import com.lorrenix.proapp.helpers.DrawableClickListener;
import com.lorrenix.proapp.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.utils.Util;
import com.jakewharton.rxbinding4.widget.RxTextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * HomeFragment
 * <br/><br/>
 * Fragment with Search and Filter options
 *
 * @see JobHistoryFragment
 */
public abstract class HomeFragment extends Fragment {

    /**
     * Request codes for the child screens; onActivityResult schedules a reload when either
     * RC_DISPATCH_OVERVIEW or RC_JOB_REQUEST comes back.
     */
    protected static final int RC_DISPATCH_OVERVIEW = 100;
    protected static final int RC_JOB_REQUESTS = 101;
    protected static final int RC_JOB_REQUEST = 102;

    protected TextView tvTitle;
    protected TextView tvFilterValueLabel;
    protected TextView tvEmptyMessage;
    protected ProgressBar progressBar;
    protected RecyclerView recyclerView;
    protected EditText etSearch;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected ViewGroup vgSearchBar;
    protected ViewGroup vgFilterValueContainer;
    protected ViewGroup vgFilterOptions;
    /**
     * Shows either the filtered dispatches or the search results; showSearch copies its current
     * list as the search base.
     */
    protected DispatchesAdapter adapter;
    /**
     * Null means no status filter. showEmptyMessage also reads it to choose its text.
     */
    protected ServicerStatus selectedServicerStatus;
    /**
     * Full list supplied by subclasses; showDispatches filters it and applyPurchaseOrders sets
     * flags on its elements.
     */
    protected List<Dispatch> dispatches;
    /**
     * Copy of the adapter's list taken when search opens; performSearch matches only inside it, so
     * a search covers just the dispatches the status filter already let through.
     */
    protected List<Dispatch> searchDispatches = new ArrayList<>();
    protected View vLogo;
    /**
     * Result of the last purchase-order request; it keeps its previous value when a later response
     * is empty or fails.
     */
    protected List<PurchaseOrder> waitingPurchaseOrders;

    private ViewGroup vgNavigationBar;
    private ViewGroup vgHeaderContainer;
    private CompositeDisposable disposable = new CompositeDisposable();
    private Call<List<PurchaseOrder>> getPurchaseOrdersCall;
    /**
     * Set from onActivityResult and consumed once by onResume.
     */
    private boolean reloadOnResume;

    /**
     * Inflates the layout, binds views through the overridable initViews, then starts loading;
     * loadData uses swipeRefreshLayout and progressBar, so the views must be bound first.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        initViews(view);

        loadData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before loading so that later resumes do not reload again without a
        // new request.
        if (reloadOnResume) {
            reloadOnResume = false;
            loadData();
        }
    }

    /**
     * Subclasses override this to bind extra views such as the filter bar and must call super,
     * because setupSearch and setupRecyclerView set fields other methods use.
     */
    protected void initViews(View view) {
        vgNavigationBar = view.findViewById(R.id.fh_navigation_bar);
        vgSearchBar = view.findViewById(R.id.fh_search_bar);
        vgHeaderContainer = view.findViewById(R.id.fh_header_container);
        vLogo = view.findViewById(R.id.fh_logo);
        tvTitle = view.findViewById(R.id.fh_title);
        setupSearch(view);

        tvEmptyMessage = view.findViewById(R.id.fh_empty_message);
        progressBar = view.findViewById(R.id.fh_progress_bar);
        setupRecyclerView(view);

        view.findViewById(R.id.fh_drawer).setOnClickListener(v -> openNavigationDrawer());
    }

    /**
     * The search icon opens the bar and the back arrow closes it; the watcher toggles the clear
     * icon and the touch listener clears the text.
     */
    private void setupSearch(View view) {
        view.findViewById(R.id.fh_search).setOnClickListener(v -> showSearch());
        view.findViewById(R.id.fh_sb_back).setOnClickListener(v -> closeSearch());

        etSearch = view.findViewById(R.id.fh_sb_search_edit_text);
        etSearch.addTextChangedListener(new SearchTextWatcher());
        etSearch.setOnTouchListener(new SearchClearTextClickListener());

        // Each edit waits for 300 ms of quiet and is then lowercased and trimmed; a query equal to
        // the last one is dropped, e.g. "ab" followed by "Ab " yields "ab" again and is skipped.
        // debounce emits on a background scheduler, so results move to the main thread before
        // views are touched. The subscription lives in disposable and is cleared in onDestroyView.
        disposable.add(
                RxTextView.textChanges(etSearch)
                        .skipInitialValue()
                        .debounce(300, TimeUnit.MILLISECONDS)
                        .map(query -> query.toString().toLowerCase().trim())
                        .distinctUntilChanged()
                        .switchMap(query -> Observable.just(query))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                query -> performSearch(query),
                                throwable -> onSearchError(throwable)
                        )
        );
    }

    /**
     * Keeps dispatches whose confirmation number, contact name or full address contains the query,
     * compared in lower case; the query is expected in lower case already. An empty query matches
     * every dispatch in the snapshot, since every string contains "".
     */
    protected void performSearch(String query) {
        List<Dispatch> results = new ArrayList<>();

        for (Dispatch dispatch : searchDispatches) {
            if (dispatch.getConfirmationNumber().toLowerCase().contains(query)
                    || dispatch.getContactName().toLowerCase().contains(query)
                    || dispatch.getProperty().getAddress().getFullAddress().toLowerCase().contains(query)) {
                results.add(dispatch);
            }
        }

        showSearchResults(results);
    }

    private void onSearchError(Throwable throwable) {
        Timber.e(throwable);
    }

    /**
     * Non-empty results replace the adapter's list. Empty results only show the search-empty
     * message and leave the adapter unchanged.
     */
    private void showSearchResults(List<Dispatch> results) {
        if (!results.isEmpty()) {
            adapter.setDispatches(results);
            showRecyclerView();
        } else {
            showEmptyMessage();
        }
    }

    /**
     * Hides the navigation bar and header, then copies the adapter's current list as the search
     * base; a null or empty list leaves an empty snapshot.
     */
    private void showSearch() {
        vgSearchBar.setVisibility(View.VISIBLE);
        vgNavigationBar.setVisibility(View.GONE);
        vgHeaderContainer.setVisibility(View.GONE);
        searchDispatches = new ArrayList<>();
        if (!Util.isListEmpty(adapter.getDispatches())) {
            searchDispatches.addAll(adapter.getDispatches());
        }
    }

    /**
     * Clears the query, hides the keyboard and restores the bars, then rebuilds the list from
     * dispatches and the current filter so the search results are replaced.
     */
    private void closeSearch() {
        etSearch.setText(null);
        Util.closeSoftKeyboard(getActivity());
        vgSearchBar.setVisibility(View.GONE);
        vgNavigationBar.setVisibility(View.VISIBLE);
        vgHeaderContainer.setVisibility(View.VISIBLE);
        showDispatches();
    }

    /**
     * A swipe reloads everything through loadData, including any subclass override.
     */
    protected void setupRecyclerView(View view) {
        swipeRefreshLayout = view.findViewById(R.id.fh_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(() -> loadData());
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        recyclerView = view.findViewById(R.id.fh_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        // The click handler reads the Dispatch from the clicked view's tag.
        adapter = new DispatchesAdapter(v -> openDispatchOverviewActivity((Dispatch) v.getTag()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Called by subclasses with the inflated filter layout, which must hold the ljh_ ids used
     * below.
     */
    protected void setupFilters(View view) {
        vgFilterValueContainer = view.findViewById(R.id.ljh_filter_value_container);
        vgFilterValueContainer.setOnClickListener(v -> onFilterClicked());
        tvFilterValueLabel = view.findViewById(R.id.ljh_filter_value_label);

        vgFilterOptions = view.findViewById(R.id.ljh_filter_options);
        // The loop starts at 1, so the child at index 0 gets no listener. Only TextView children
        // act, passing their view id and label text.
        for (int i = 1; i < vgFilterOptions.getChildCount(); i++) {
            vgFilterOptions.getChildAt(i).setOnClickListener(v -> {
                if (v instanceof TextView) {
                    setFilterSelected(v.getId(), ((TextView) v).getText().toString());
                }
            });
        }
    }

    /**
     * Marks the container as selected so that the next tap on it removes the filter. It also swaps
     * in the close icon, hides the options and rebuilds the list.
     */
    protected void setFilterSelected(int id, String filterValue) {
        updateServicerStatus(id);

        tvFilterValueLabel.setText(filterValue);
        tvFilterValueLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_filter_close, 0);
        vgFilterValueContainer.setSelected(true);
        vgFilterOptions.setVisibility(View.GONE);

        showDispatches();
    }

    /**
     * The null check must come before the switch, because switching on a null Integer throws. An
     * id outside the listed cases leaves selectedServicerStatus unchanged.
     */
    private void updateServicerStatus(@IdRes Integer id) {
        if (id == null) {
            selectedServicerStatus = null;
            return;
        }
        switch (id) {
            case R.id.lajh_filter_approvals_review:
                selectedServicerStatus = ServicerStatus.APPROVALS_REVIEW;
                break;
            case R.id.lajh_filter_awaiting_completion_confirmation:
                selectedServicerStatus = ServicerStatus.AWAITING_COMPLETION_CONFIRMATION;
                break;
            case R.id.lajh_filter_cancellation_review:
                selectedServicerStatus = ServicerStatus.CANCELLATION_REVIEW;
                break;
            case R.id.lajh_filter_estimate_needed:
                selectedServicerStatus = ServicerStatus.ESTIMATE_NEEDED;
                break;
            case R.id.lajh_filter_more_info_needed:
                selectedServicerStatus = ServicerStatus.MORE_INFO_NEEDED;
                break;
            case R.id.lajh_filter_needs_appointment:
                selectedServicerStatus = ServicerStatus.NEEDS_APPOINTMENT;
                break;
            case R.id.lajh_filter_on_the_way:
                selectedServicerStatus = ServicerStatus.ON_THE_WAY;
                break;
            case R.id.lajh_filter_order_placed:
                selectedServicerStatus = ServicerStatus.ORDER_PLACED;
                break;
            case R.id.lajh_filter_procurement_review:
                selectedServicerStatus = ServicerStatus.PROCUREMENT_REVIEW;
                break;
            case R.id.lajh_filter_upcoming:
                selectedServicerStatus = ServicerStatus.UPCOMING_APPOINTMENT;
                break;
            case R.id.lhjh_filter_paid:
                selectedServicerStatus = ServicerStatus.PAID;
                break;
            case R.id.lhjh_filter_payment_pending:
                selectedServicerStatus = ServicerStatus.PAYMENT_PENDING;
                break;
            case R.id.lhjh_filter_payment_review:
                selectedServicerStatus = ServicerStatus.PAYMENT_REVIEW;
                break;
            case R.id.lhjh_filter_pending_withdrawal:
                selectedServicerStatus = ServicerStatus.PENDING_WITHDRAWAL;
                break;
            case R.id.lhjh_filter_work_completed:
                selectedServicerStatus = ServicerStatus.WORK_COMPLETED;
                break;
        }
    }

    /**
     * Starting from an empty list means that null or empty dispatches end in the empty message.
     * Flags are applied before filtering, so the shown dispatches carry them. Example: with PAID
     * selected, only dispatches whose status is PAID are kept.
     */
    protected void showDispatches() {
        List<Dispatch> dispatchesWithFilterApplied = new ArrayList<>();

        if (!Util.isListEmpty(dispatches)) {
            applyPurchaseOrders();

            if (selectedServicerStatus != null) {
                for (Dispatch dispatch : dispatches) {
                    if (dispatch.getServicerStatus() == selectedServicerStatus) {
                        dispatchesWithFilterApplied.add(dispatch);
                    }
                }
            } else {
                dispatchesWithFilterApplied.addAll(dispatches);
            }
        }

        adapter.setDispatches(dispatchesWithFilterApplied);

        if (Util.isListEmpty(dispatchesWithFilterApplied)) {
            showEmptyMessage();
        } else {
            showRecyclerView();
        }
    }

    /**
     * Works as a three-way toggle. An active filter is removed; open options are closed with the
     * down arrow; otherwise the options open with the up arrow.
     */
    private void onFilterClicked() {
        if (vgFilterValueContainer.isSelected()) {
            removeFilter();
        } else if (vgFilterOptions.getVisibility() == View.VISIBLE) {
            tvFilterValueLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_filter_arrow_down, 0);
            vgFilterOptions.setVisibility(View.GONE);
        } else {
            tvFilterValueLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_filter_arrow_up, 0);
            vgFilterOptions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unmarking the container makes the next tap open the options instead of removing a filter
     * again.
     */
    protected void removeFilter() {
        selectedServicerStatus = null;
        tvFilterValueLabel.setText(R.string.all_jobs);
        tvFilterValueLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_filter_arrow_down, 0);
        vgFilterValueContainer.setSelected(false);
        showDispatches();
    }

    /**
     * Runs from showDispatches and from the purchase-order callback, so the flags are set
     * whichever response arrives last. Example: an order for confirmation number C1 with one item
     * in PENDING_SERVICER_CONFIRMATION sets the confirmation flag on every dispatch numbered C1;
     * the return flag changes only if some item is RETURN_REQUESTED. This method only ever sets
     * flags and never clears them.
     */
    private void applyPurchaseOrders() {
        if (!Util.isListEmpty(dispatches) && !Util.isListEmpty(waitingPurchaseOrders)) {
            for (PurchaseOrder purchaseOrder : waitingPurchaseOrders) {
                // Orders without items are skipped and touch no dispatch.
                if (!purchaseOrder.getItems().isEmpty()) {
                    String dispatchConfirmationNumber = purchaseOrder.getDispatchConfirmationNumber();

                    boolean pOrderPending = false;
                    boolean pOrderReturnStatus = false;

                    for (PurchaseOrderItem purchaseOrderItem : purchaseOrder.getItems()) {
                        if (purchaseOrderItem.getStatus() == PurchaseOrderItemStatus.PENDING_SERVICER_CONFIRMATION) {
                            pOrderPending = true;
                        }
                        if (purchaseOrderItem.getStatus() == PurchaseOrderItemStatus.RETURN_REQUESTED) {
                            pOrderReturnStatus = true;
                        }
                    }

                    // Several orders for one confirmation number add up: a flag set by one order
                    // stays set.
                    if (pOrderPending || pOrderReturnStatus) {
                        for (Dispatch dispatch : dispatches) {
                            // Matching is by confirmation number, so every dispatch sharing the
                            // number gets the flags.
                            if (dispatchConfirmationNumber.equals(dispatch.getConfirmationNumber())) {
                                dispatch.setPendingPurchaseOrdersForConfirmation(dispatch.isPendingPurchaseOrdersForConfirmation() || pOrderPending);
                                dispatch.setPendingPurchaseOrdersForReturn(dispatch.isPendingPurchaseOrdersForReturn() || pOrderReturnStatus);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (disposable != null) {
            // clear() keeps the container usable when the view is created again
            disposable.clear();
        }
    }

    /**
     * Only marks a reload, which happens in onResume after this callback. The load is triggered by
     * either detail screen's request code whatever its result, or by the refresh result code from
     * any request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RC_DISPATCH_OVERVIEW:
            case RC_JOB_REQUEST:
                setReloadOnResume(true);
                break;
        }

        switch (resultCode) {
            case Codes.RESULT_CODE_REFRESH:
                setReloadOnResume(true);
                break;
        }
    }

    /**
     * Dispatches that still need an appointment open the job request screen; every other status
     * opens the dispatch overview.
     */
    protected void openDispatchOverviewActivity(Dispatch dispatch) {
        if (dispatch.getServicerStatus() == ServicerStatus.NEEDS_APPOINTMENT) {
            JobRequestOverviewActivity.startForResult(this, RC_JOB_REQUEST, dispatch);
        } else {
            DispatchOverviewActivity.startForResult(this, RC_DISPATCH_OVERVIEW, dispatch);
        }
    }

    /**
     * Stops the pull-to-refresh spinner at once and shows the progress bar instead. The base
     * version fetches only purchase orders awaiting servicer confirmation, and its callback stores
     * and applies them.
     */
    public void loadData() {
        swipeRefreshLayout.setRefreshing(false);
        showProgressBar();

        getPurchaseOrdersCall = ServiceBuilder.getEstimateWS().getPurchaseOrderForConfirmation();
        getPurchaseOrdersCall.enqueue(new GetPurchaseOrdersCallback());
    }

    /**
     * Does nothing unless the fragment is hosted by HomeActivity.
     */
    protected void openNavigationDrawer() {
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).openNavigationDrawer();
        }
    }

    /**
     * Replaces the logo with the given title.
     */
    protected void setTitle(@StringRes int titleResId) {
        tvTitle.setText(titleResId);
        tvTitle.setVisibility(View.VISIBLE);
        vLogo.setVisibility(View.GONE);
    }

    /**
     * With the search bar open, the no-search-results text and icon are shown. Otherwise the text
     * depends on whether a status filter is set. The icon is placed above the text.
     */
    protected void showEmptyMessage() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        tvEmptyMessage.setVisibility(View.VISIBLE);

        int resId = 0;
        int drawableResId = 0;

        if (vgSearchBar.getVisibility() != View.VISIBLE) {
            resId = selectedServicerStatus == null ? R.string.fh_empty_message : R.string.fh_status_empty_message;
            drawableResId = R.drawable.ic_no_jobs;
        } else {
            resId = R.string.fh_search_empty_message;
            drawableResId = R.drawable.ic_no_search_results;
        }

        tvEmptyMessage.setText(resId);
        tvEmptyMessage.setCompoundDrawablesRelativeWithIntrinsicBounds(0, drawableResId, 0, 0);
    }

    /**
     * This method, showRecyclerView and showEmptyMessage each show one of the three views and hide
     * the other two.
     */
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

    /**
     * Read and reset by onResume.
     */
    public void setReloadOnResume(boolean reloadOnResume) {
        this.reloadOnResume = reloadOnResume;
    }

    /**
     * Shows the clear icon only while the field has text, so the clear listener has a right
     * drawable to tap only then.
     */
    private class SearchTextWatcher implements OnTextChangedWatcher {

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (TextUtils.isEmpty(etSearch.getText())) {
                etSearch.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                etSearch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear_text, 0);
            }
        }
    }

    /**
     * Clearing with setText(null) also feeds textChanges, so after the debounce the snapshot is
     * searched again with an empty query.
     */
    private class SearchClearTextClickListener extends DrawableClickListener {

        public SearchClearTextClickListener() {
            // index of the right-hand compound drawable (the clear icon)
            super(DRAWABLE_RIGHT);
        }

        @Override
        public void onDrawableClick() {
            etSearch.setText(null);
        }
    }

    /**
     * On an error or an empty body, waitingPurchaseOrders keeps its previous value. Flags are set
     * directly on the dispatch objects, and the adapter's list is not set again here.
     */
    private class GetPurchaseOrdersCallback implements Callback<List<PurchaseOrder>> {

        @Override
        public void onResponse(Call<List<PurchaseOrder>> call, Response<List<PurchaseOrder>> response) {
            if (!ErrorResponseHelper.handleError(getActivity(), response, false)) {
                if (!Util.isListEmpty(response.body())) {
                    waitingPurchaseOrders = response.body();
                    applyPurchaseOrders();
                }
            }
        }

        @Override
        public void onFailure(Call<List<PurchaseOrder>> call, Throwable t) {
            ErrorResponseHelper.handleFailure(getActivity(), t);
        }
    }
}
