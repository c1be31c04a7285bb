/*
 * Lets the user pick one repair item from a tree passed in the intent, or type a custom one, and
 * returns the choice to the caller. The tree is flattened to its leaf items, sorted and listed;
 * the search field filters those leaves by name and synonyms after a 300 ms pause in typing. When
 * a query matches nothing, a spellcheck service is asked for up to three suggestions and the list
 * is filtered again with them; a later pick that matches one suggestion is reported back as
 * feedback. Each way of choosing ends in finishAndSendResults, which returns the item with
 * Codes.RESULT_CODE_ADDED.
 */
package com.lorrenix.proapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.TaxonomyRepairItemsAdapter;
import com.lorrenix.proapp.constants.Codes;
import com.lorrenix.proapp.constants.Constants;
import com.lorrenix.proapp.dialogs.InputCustomRepairItemDialog;
import com.lorrenix.proapp.dialogs.SimilarRepairItemsDialog;
import com.lorrenix.proapp.entities.TaxonomyRepairItem;
import com.lorrenix.proapp.entities.requests.SpellcheckFeedbackRequest;
import com.lorrenix.proapp.entities.requests.SpellcheckRequest;
import com.lorrenix.proapp.entities.responses.ResponseMessage;
import com.lorrenix.proapp.entities.responses.SpellcheckResponse;
import com.lorrenix.proapp.helpers.DrawableClickListener;
import com.lorrenix.proapp.helpers.sorters.TaxonomyRepairItemSorter;
import com.lorrenix.proapp.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.RetrofitCallHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.prefs.ProPrefs;
import com.jakewharton.rxbinding4.widget.RxTextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class TaxonomyRepairItemsActivity extends AppCompatActivity {

    /**
     * Sorted leaf items built once in onCreate; every search filters this list, and the custom
     * item dialog receives it too.
     */
    private List<TaxonomyRepairItem> searchableTaxonomyRepairItems;
    /**
     * The item chosen earlier, if any, handed to the adapter.
     */
    private TaxonomyRepairItem selectedItem;
    private RecyclerView recyclerView;
    private TaxonomyRepairItemsAdapter adapter;
    private EditText etSearch;
    private ViewGroup vgNoResults;
    private CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Body of the latest successful spellcheck; an item click reads it to decide which suggestion
     * to report.
     */
    private SpellcheckResponse spellcheckResponse;
    /**
     * Latest spellcheck request, kept so the next search and onDestroy can cancel it.
     */
    private Call<SpellcheckResponse> spellcheckCall;
    private Call<ResponseMessage> spellcheckFeedbackCall;

    /**
     * The caller gets the choice in onActivityResult under requestCode, with the item in the
     * "taxonomy_repair_item" extra.
     */
    public static void openTaxonomyRepairItem(Activity activity, int requestCode, ArrayList<TaxonomyRepairItem> items, TaxonomyRepairItem selectedItem) {
        Intent intent = new Intent(activity, TaxonomyRepairItemsActivity.class);
        intent.putExtra("taxonomy_repair_items", items);
        intent.putExtra("taxonomy_repair_item", selectedItem);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxonomy_repair_items);

        // The items extra arrives as a raw List cast to TaxonomyRepairItem elements.
        searchableTaxonomyRepairItems = prepareSearchableRepairItems((List) getIntent().getSerializableExtra("taxonomy_repair_items"));
        selectedItem = (TaxonomyRepairItem) getIntent().getSerializableExtra("taxonomy_repair_item");

        initViews();
    }

    private void initViews() {
        // The search stream may start before the list views exist, because skipInitialValue and
        // the 300 ms debounce push any search past the end of onCreate.
        setupSearch();
        vgNoResults = findViewById(R.id.atri_no_results_container);

        setupRecyclerView();
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.atri_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new TaxonomyRepairItemsAdapter(selectedItem, true, new OnItemClickedListener());

        recyclerView.setAdapter(adapter);
        // Shows every leaf before any query is typed.
        adapter.setTaxonomyRepairItems(searchableTaxonomyRepairItems);
    }

    private void setupSearch() {
        etSearch = findViewById(R.id.atri_search_edit_text);

        etSearch.addTextChangedListener(new SearchTextWatcher());
        etSearch.setOnTouchListener(new SearchClearTextClickListener());

        // skipInitialValue ignores the text present at subscription; debounce waits for 300 ms
        // without typing, so typing "p", "pu", "pump" quickly gives one search for "pump";
        // distinctUntilChanged drops a query equal to the last one after lowercasing and trimming,
        // such as "Pump " after "pump"; debounce emits off the main thread, hence observeOn before
        // views are touched.
        disposable.add(RxTextView.textChanges(etSearch)
                .skipInitialValue()
                .debounce(300, TimeUnit.MILLISECONDS)
                .map(charSequence -> charSequence.toString().toLowerCase().trim())
                .distinctUntilChanged()
                .switchMap(Observable::just)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::performSearch, this::onSearchError));
    }

    private List<TaxonomyRepairItem> prepareSearchableRepairItems(List<TaxonomyRepairItem> taxonomyRepairItems) {
        // Flattening comes first so that the sorter orders only the selectable leaf items.
        List<TaxonomyRepairItem> flattenRepairItems = getChildlessItems(taxonomyRepairItems);
        Collections.sort(flattenRepairItems, new TaxonomyRepairItemSorter());
        return flattenRepairItems;
    }

    /**
     * Depth-first walk that keeps only items without children and sets each child's parent on the
     * way; for A with children B (leaf) and C, where C has child D, the result is [B, D], with B's
     * parent A and D's parent C.
     */
    public static List<TaxonomyRepairItem> getChildlessItems(List<TaxonomyRepairItem> taxonomyRepairItems) {
        List<TaxonomyRepairItem> items = new ArrayList<>();
        for (TaxonomyRepairItem taxonomyRepairItem : taxonomyRepairItems) {
            if (!taxonomyRepairItem.hasChildren()) {
                items.add(taxonomyRepairItem);
            } else {
                for (TaxonomyRepairItem childItem : taxonomyRepairItem.getChildren()) {
                    childItem.setParent(taxonomyRepairItem);
                }
                items.addAll(getChildlessItems(taxonomyRepairItem.getChildren()));
            }
        }
        return items;
    }

    protected void performSearch(String query) {
        // A spellcheck still pending for an earlier query would overwrite these results.
        RetrofitCallHelper.cancelCalls(spellcheckCall);
        // The query arrives lowercased and trimmed; an empty query matches every item, so clearing
        // the field lists everything again.
        List<TaxonomyRepairItem> filteredItems = new ArrayList<>();
        for (TaxonomyRepairItem repairItem : searchableTaxonomyRepairItems) {
            if (containsQuery(repairItem, query)) {
                filteredItems.add(repairItem);
            }
        }

        showSearchResults(filteredItems);
        // The spellcheck runs only after an empty result, while the no-results view is already
        // showing.
        if (filteredItems.isEmpty()) {
            performSpellCheck(query);
        }
    }

    protected void performSpellcheckSearch(String suggestion1, String suggestion2, String suggestion3) {
        List<TaxonomyRepairItem> filteredItems = new ArrayList<>();
        for (TaxonomyRepairItem repairItem : searchableTaxonomyRepairItems) {
            // An item is kept if any of the three suggestions matches it; null suggestions match
            // nothing.
            if (containsQuery(repairItem, suggestion1) || containsQuery(repairItem, suggestion2) || containsQuery(repairItem, suggestion3)) {
                filteredItems.add(repairItem);
            }
        }
        // When no suggestion matches either, the no-results view stays.
        showSearchResults(filteredItems);
    }

    private boolean containsQuery(TaxonomyRepairItem repairItem, String query) {
        // Name and synonyms are lowercased but the query is not, so it matches only in lowercase;
        // getSearchName must not return null.
        return query != null && (repairItem.getSearchName().toLowerCase().contains(query) ||
                (repairItem.getSearchableSynonyms() != null && repairItem.getSearchableSynonyms().toLowerCase().contains(query)));
    }

    private void performSpellCheck(String query) {
        // The servicer id is sent as text along with the query.
        SpellcheckRequest spellcheckRequest = new SpellcheckRequest(query, String.valueOf(ProPrefs.getServicerId()));
        spellcheckCall = ServiceBuilder.getSpellcheckerService().getSpellcheckSuggestions(spellcheckRequest);
        spellcheckCall.enqueue(new Callback<SpellcheckResponse>() {
            @Override
            public void onResponse(Call<SpellcheckResponse> call, Response<SpellcheckResponse> response) {
                // Unsuccessful HTTP responses are dropped without a message, leaving the
                // no-results view.
                if (response.isSuccessful()) {
                    spellcheckResponse = response.body();
                    if (spellcheckResponse != null && spellcheckResponse.hasSuggestion()) {
                        performSpellcheckSearch(spellcheckResponse.getSuggestion1(), spellcheckResponse.getSuggestion2(), spellcheckResponse.getSuggestion3());
                    }
                }
            }

            @Override
            public void onFailure(Call<SpellcheckResponse> call, Throwable t) {
                // A network failure goes to the helper while the no-results view stays.
                ErrorResponseHelper.handleFailure(TaxonomyRepairItemsActivity.this, t, false);
            }
        });
    }

    private void sendSpellCheckFeedback(TaxonomyRepairItem clickedItem) {
        // Feedback needs both a spellcheck answer and its request id to point back to.
        if (spellcheckResponse != null && spellcheckResponse.getRequestId() != null) {
            String selectedSuggestion = null;
            // Checks suggestions in order 1, 2, 3 and reports the first one contained in the
            // clicked item; if none matches, nothing is sent.
            if (containsQuery(clickedItem, spellcheckResponse.getSuggestion1())) {
                selectedSuggestion = spellcheckResponse.getSuggestion1();
            } else if (containsQuery(clickedItem, spellcheckResponse.getSuggestion2())) {
                selectedSuggestion = spellcheckResponse.getSuggestion2();
            } else if (containsQuery(clickedItem, spellcheckResponse.getSuggestion3())) {
                selectedSuggestion = spellcheckResponse.getSuggestion3();
            }

            if (selectedSuggestion != null) {
                spellcheckFeedbackCall = ServiceBuilder.getSpellcheckerService().sendSpellcheckFeedback(
                        new SpellcheckFeedbackRequest(spellcheckResponse.getRequestId(), selectedSuggestion));
                // The outcome does not affect the pick, so both callbacks ignore it.
                spellcheckFeedbackCall.enqueue(new Callback<ResponseMessage>() {
                    @Override
                    public void onResponse(Call<ResponseMessage> call, Response<ResponseMessage> response) {
                        //do nothing
                    }

                    @Override
                    public void onFailure(Call<ResponseMessage> call, Throwable t) {
                        //do nothing
                    }
                });
            }
        }
    }

    private void showSearchResults(List<TaxonomyRepairItem> filteredItems) {
        // An empty list leaves the adapter's previous items in place, only hidden.
        if (filteredItems.isEmpty()) {
            showNoResults();
        } else {
            adapter.setTaxonomyRepairItems(filteredItems);
            showRecyclerView();
        }
    }

    protected void showNoResults() {
        recyclerView.setVisibility(View.GONE);
        vgNoResults.setVisibility(View.VISIBLE);
    }

    protected void showRecyclerView() {
        recyclerView.setVisibility(View.VISIBLE);
        vgNoResults.setVisibility(View.GONE);
    }

    private void onSearchError(Throwable throwable) {
        Timber.e(throwable);
    }

    public void onAddCustomItemClicked(View view) {
        // Same dialog as a tap on an untagged list row.
        openInputDialog();
    }

    public void onBackClicked(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending spellcheck so its callback does not touch views after destroy. The
        // feedback call touches nothing, so it is left to be delivered after a pick finishes.
        RetrofitCallHelper.cancelCalls(spellcheckCall);
        super.onDestroy();
    }

    private class OnItemClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Rows with no tag open the custom item dialog; tagged rows carry the item itself.
            if (view.getTag() == null) {
                openInputDialog();
            } else {
                TaxonomyRepairItem clickedItem = (TaxonomyRepairItem) view.getTag();
                // Feedback is only enqueued, so finishing straight after does not wait for it.
                sendSpellCheckFeedback(clickedItem);
                finishAndSendResults(clickedItem);
            }
        }
    }

    private void openInputDialog() {
        // The dialog ends in one of three ways: a custom value returned as a
        // CUSTOM_TAXONOMY_REPAIR_ITEM item, similar items offered for a value, or a suggestion
        // chosen directly.
        InputCustomRepairItemDialog repairInputDialog =
                new InputCustomRepairItemDialog(this, searchableTaxonomyRepairItems, new InputCustomRepairItemDialog.InputCustomRepairDialogCallback() {
                    @Override
                    public void onCustomValueAdded(String customValue) {
                        finishAndSendResults(new TaxonomyRepairItem(Constants.CUSTOM_TAXONOMY_REPAIR_ITEM, customValue, true));
                    }

                    @Override
                    public void onSuggestionsNotSelected(String customValue, List<? extends TaxonomyRepairItem> suggestedItems) {
                        // Unchecked cast of the wildcard list so it fits openSimilarItemsDialog.
                        openSimilarItemsDialog(customValue, (List<TaxonomyRepairItem>) suggestedItems);
                    }

                    @Override
                    public void onSuggestedItemSelected(TaxonomyRepairItem selectedItem) {
                        finishAndSendResults(selectedItem);
                    }
                });
        repairInputDialog.showTextInput(R.string.atri_add_custom_repair_item, R.string.atri_custom_repair_item_hint);
    }

    private void openSimilarItemsDialog(final String customValue, List<TaxonomyRepairItem> items) {
        // Picking a listed item returns it; Skip returns the typed value as a custom item.
        SimilarRepairItemsDialog dialog = new SimilarRepairItemsDialog(this, items, this::finishAndSendResults);
        dialog.setTitle(R.string.sri_dialog_title);
        dialog.setMessage(R.string.sri_dialog_message);
        dialog.setSecondaryButton(R.string.skip, clicked -> finishAndSendResults(new TaxonomyRepairItem(Constants.CUSTOM_TAXONOMY_REPAIR_ITEM, customValue, true)));
        dialog.hideActionButton();
        dialog.show();
    }

    private void finishAndSendResults(TaxonomyRepairItem taxonomyRepairItem) {
        Intent intent = new Intent();
        // Uses the same extra key as the input, so callers read the choice with
        // "taxonomy_repair_item".
        intent.putExtra("taxonomy_repair_item", taxonomyRepairItem);
        setResult(Codes.RESULT_CODE_ADDED, intent);
        finish();
    }

    private class SearchTextWatcher implements OnTextChangedWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear icon is shown only while the field has text, and DrawableClickListener
            // reacts to that right-side drawable.
            if (TextUtils.isEmpty(etSearch.getText())) {
                etSearch.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                etSearch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_clear_text, 0);
            }
        }
    }

    private class SearchClearTextClickListener extends DrawableClickListener {
        public SearchClearTextClickListener() {
            // position of the clear-text drawable (right)
            super(DRAWABLE_RIGHT);
        }

        @Override
        public void onDrawableClick() {
            // Emptying the field hides the icon and, after the debounce, searches "", which lists
            // every item.
            etSearch.setText(null);
        }
    }
}
