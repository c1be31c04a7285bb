/*
 * A dialog for entering a custom repair item that suggests matching taxonomy items as the user
 * types. Text changes are debounced and normalised, then matched locally against each item's
 * search name and synonyms. When nothing matches, the query goes to a remote spellcheck service,
 * and up to three returned suggestions are matched against the same list. The adapter's current
 * items and the last spellcheck response are shared state. They decide what a save reports, and
 * whether picking an item sends spellcheck feedback.
 */
package com.lorrenix.proapp.dialogs

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrenix.proapp.R
import com.lorrenix.proapp.adapters.TaxonomyRepairItemsAdapter
import com.lorrenix.proapp.entities.TaxonomyRepairItem
import com.lorrenix.proapp.entities.requests.SpellcheckFeedbackRequest
import com.lorrenix.proapp.entities.requests.SpellcheckRequest
import com.lorrenix.proapp.entities.responses.ResponseMessage
import com.lorrenix.proapp.entities.responses.SpellcheckResponse
import com.lorrenix.proapp.network.ErrorResponseHelper
import com.lorrenix.proapp.network.ServiceBuilder
import com.lorrenix.proapp.prefs.ProPrefs
import com.jakewharton.rxbinding4.widget.textChanges
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Custom repair item input with search\spell check functionality.
 */
class InputCustomRepairItemDialog(
    context: Context,
    private val searchableTaxonomyRepairItems: List<TaxonomyRepairItem>,
    private val customRepairItemCallback: InputCustomRepairDialogCallback
) : InputDialog(context, null) {

    companion object {

        /**
         * Queries shorter than this, including an emptied field, skip local matching, so they fall
         * through to the spellcheck request.
         */
        const val MIN_SEARCH_LENGTH = 3
    }

    private var recyclerView: RecyclerView? = null

    private lateinit var adapter: TaxonomyRepairItemsAdapter

    /**
     * Replaced by each successful spellcheck reply and read later by sendSpellCheckFeedback when
     * the user picks an item.
     */
    private var spellcheckResponse: SpellcheckResponse? = null

    init {
        // The adapter must exist before setupRecyclerView, which attaches it to the list and seeds
        // it with an empty list.
        adapter = TaxonomyRepairItemsAdapter(null, false, OnItemClickedListener())

        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        // With attachToRoot true, inflate returns llExtraContainer itself, so the recycler view is
        // looked up inside the container.
        val contentView = LayoutInflater.from(context).inflate(R.layout.item_repair_item_rv, llExtraContainer, true)
        recyclerView = contentView.findViewById(R.id.recycler_view)

        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = adapter
        // Until the first debounced search runs, the adapter holds no suggestions while the list
        // is hidden, so onSaveClicked adds the typed value.
        adapter.setTaxonomyRepairItems(ArrayList())
        recyclerView?.visibility = View.GONE

        val compositeDisposable = CompositeDisposable()
        // Opening the dialog does not search, because skipInitialValue drops the initial text.
        // Input is lowercased and stripped of leading and trailing control or space characters, so
        // "Pump " and "pump" count as one query and distinctUntilChanged searches it once. Results
        // are observed on the main thread because debounce emits off it and performSearch updates
        // views.
        compositeDisposable.add(etValue.textChanges()
            .skipInitialValue()
            .debounce(300, TimeUnit.MILLISECONDS)
            .map { input -> input.toString().lowercase(Locale.getDefault()).trim { it <= ' ' } }
            .distinctUntilChanged()
            .switchMap { query -> Observable.just(query) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ query -> performSearch(query) }, { throwable -> onSearchError(throwable) })
        )
    }

    private fun performSearch(query: String) {
        val filteredItems: MutableList<TaxonomyRepairItem> = ArrayList()

        // Shorter queries yield no results:
        if (query.length >= MIN_SEARCH_LENGTH) {
            // A plain substring scan, so "pum" matches an item whose search name is "Water Pump".
            for (taxItem in searchableTaxonomyRepairItems) {
                if (containsQuery(taxItem, query)) {
                    filteredItems.add(taxItem)
                }
            }
        }

        // "Show suggestions"
        showSearchResults(filteredItems)

        // A remote spellcheck runs only when local matching found nothing.
        if (filteredItems.isEmpty()) {
            performSpellCheck(query)
        }
    }

    /**
     * Each item is kept if it contains any of the three suggestions. A null suggestion never
     * matches.
     */
    private fun performSpellcheckSearch(suggestion1: String?, suggestion2: String?, suggestion3: String?) {
        val filteredItems = ArrayList<TaxonomyRepairItem>()

        for (taxItem in searchableTaxonomyRepairItems) {
            if (containsQuery(taxItem, suggestion1)
                || containsQuery(taxItem, suggestion2)
                || containsQuery(taxItem, suggestion3)) {
                filteredItems.add(taxItem)
            }
        }

        // "Show suggestions"
        showSearchResults(filteredItems)
    }



    /**
     * Checks if the lowercased [TaxonomyRepairItem.searchName] or [TaxonomyRepairItem.searchableSynonyms]
     * contains [filterString].
     */
    private fun containsQuery(taxonomyRepairItem: TaxonomyRepairItem, filterString: String?): Boolean {
        // The && binds tighter than ||, so the null check guards only the synonyms branch. Item
        // text is lowercased with Locale.ROOT, while the typed query was lowercased with the
        // default locale.
        return (filterString != null
            && (taxonomyRepairItem.searchName.lowercase(Locale.ROOT).contains(filterString)
            || taxonomyRepairItem.searchableSynonyms != null
            && taxonomyRepairItem.searchableSynonyms.lowercase(Locale.ROOT).contains(filterString)))
    }

    /**
     * The request is asynchronous. Its callback runs after performSearch has already hidden the
     * list.
     */
    private fun performSpellCheck(query: String) {
        //PERFORM SPELL CHECK:
        ServiceBuilder.getSpellcheckerService()
            .getSpellcheckSuggestions(SpellcheckRequest(query, ProPrefs.getServicerId().toString()))
            .enqueue(object : Callback<SpellcheckResponse> {
                override fun onResponse(call: Call<SpellcheckResponse>, response: Response<SpellcheckResponse>) {
                    // An unsuccessful reply is ignored, so the suggestion list stays hidden.
                    if (!response.isSuccessful) return
                    spellcheckResponse = response.body()
                    spellcheckResponse?.let {
                        // Re-filtering happens only when the first suggestion has text. Otherwise
                        // the hidden empty list is left as it is.
                        if(!it.suggestion1.isNullOrEmpty()) {
                            performSpellcheckSearch(
                                spellcheckResponse?.suggestion1,
                                spellcheckResponse?.suggestion2,
                                spellcheckResponse?.suggestion3
                            )
                        }
                    }
                }

                override fun onFailure(call: Call<SpellcheckResponse>, t: Throwable) {
                    ErrorResponseHelper.handleFailure(context, t, false)
                }
            })
    }



    /**
     * Feedback names the first suggestion, checked in order 1, 2, 3, that the chosen item
     * contains. With suggestions "pump" and "pipe", picking "Water Pump" sends "pump". If none
     * matches, nothing is sent.
     */
    private fun sendSpellCheckFeedback(taxonomyRepairItem: TaxonomyRepairItem) {
        if (spellcheckResponse != null) {
            if (spellcheckResponse?.requestId != null) {

                val selectedSuggestion: String? = when {
                    containsQuery(taxonomyRepairItem, spellcheckResponse?.suggestion1) -> spellcheckResponse?.suggestion1
                    containsQuery(taxonomyRepairItem, spellcheckResponse?.suggestion2) -> spellcheckResponse?.suggestion2
                    containsQuery(taxonomyRepairItem, spellcheckResponse?.suggestion3) -> spellcheckResponse?.suggestion3
                    else -> null
                }

                if (selectedSuggestion != null) {
                    // The call is fire-and-forget. Both callbacks are empty, so the outcome never
                    // reaches the user.
                    ServiceBuilder.getSpellcheckerService().sendSpellcheckFeedback(SpellcheckFeedbackRequest(spellcheckResponse?.requestId!!, selectedSuggestion))
                        .enqueue(object: Callback<ResponseMessage?> {
                            override fun onResponse(call: Call<ResponseMessage?>?,
                                response: Response<ResponseMessage?>?) {
                                //this is ok. no worries.
                            }

                            override fun onFailure(call: Call<ResponseMessage?>?, t: Throwable?) {
                                //dont show anything to user.
                            }
                        })
                }
            }
        }
    }

    private fun onSearchError(throwable: Throwable) {
        Timber.e(throwable)
    }

    /**
     * Clearing the adapter on an empty result matters: onSaveClicked treats any adapter items as
     * suggestions the user passed over.
     */
    private fun showSearchResults(filteredItems: List<TaxonomyRepairItem>) {
        if (filteredItems.isNotEmpty()) {
            adapter.setTaxonomyRepairItems(filteredItems)
            recyclerView?.visibility = View.VISIBLE
        } else {
            adapter.setTaxonomyRepairItems(ArrayList())
            recyclerView?.visibility = View.GONE
        }
    }

    /**
     * The text is not trimmed, so whitespace-only input still counts as a value. Empty input
     * leaves the dialog open.
     */
    override fun onSaveClicked() {
        val textValue = etValue.text.toString()

        if (!TextUtils.isEmpty(textValue)) {
            val suggestionsNotSelected = adapter.taxonomyRepairItems
            // Visible suggestions that were not picked are reported along with the typed text,
            // instead of reporting a plain custom value.
            if (suggestionsNotSelected.size > 0) {
                customRepairItemCallback.onSuggestionsNotSelected(textValue, suggestionsNotSelected)
            } else {
                customRepairItemCallback.onCustomValueAdded(textValue)
            }
            dismiss()
        }
    }

    /**
     * The adapter's views carry their TaxonomyRepairItem as the tag, and a view without a tag is
     * ignored. Feedback is queued before the callback runs. The dialog is not dismissed here.
     */
    private inner class OnItemClickedListener : View.OnClickListener {
        override fun onClick(view: View) {
            if (view.tag == null) {
                return
            }

            sendSpellCheckFeedback(view.tag as TaxonomyRepairItem)

            customRepairItemCallback.onSuggestedItemSelected(view.tag as TaxonomyRepairItem)


        }
    }

    /**
     * There are three outcomes. The user picks a suggestion, saves text with no suggestions shown,
     * or saves text while suggestions were shown.
     */
    interface InputCustomRepairDialogCallback {
        fun onSuggestedItemSelected(item: TaxonomyRepairItem)

        fun onCustomValueAdded(textValue: String)

        fun onSuggestionsNotSelected(customValue: String, items: List<TaxonomyRepairItem>)
    }
}
