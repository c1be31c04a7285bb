/*
 * Lists similar repair items in a popup built on SuperPopupDialog, inflating a RecyclerView into
 * the parent's custom container during construction. Tapping a row passes that row's
 * TaxonomyRepairItem to the listener.
 */
package com.lorrenix.proapp.dialogs

import android.content.Context
import android.view.LayoutInflater

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorrenix.proapp.R
import com.lorrenix.proapp.adapters.TaxonomyRepairItemsAdapter
import com.lorrenix.proapp.entities.TaxonomyRepairItem

class SimilarRepairItemsDialog(context: Context, private val items: List<TaxonomyRepairItem>,
                               private val callback: OnSimilarItemSelectedListener) : SuperPopupDialog(context) {
    private fun setupRecyclerView() {
        // With attachToRoot true, inflate returns vgCustomContainer itself, and the recycler view
        // is then looked up inside it.
        val vItems = LayoutInflater.from(context).inflate(R.layout.item_repair_item_rv, vgCustomContainer, true)
        val rv = vItems.findViewById<RecyclerView>(R.id.recycler_view)
        rv.layoutManager = LinearLayoutManager(context)
        // The click handler reads the row view's tag as a TaxonomyRepairItem, so a tag of any
        // other type throws ClassCastException.
        val adapter = TaxonomyRepairItemsAdapter(null, false) { view -> callback.onSimilarItemSelected(view.tag as TaxonomyRepairItem) }
        rv.adapter = adapter
        adapter.setTaxonomyRepairItems(items)
    }

    interface OnSimilarItemSelectedListener {
        fun onSimilarItemSelected(item: TaxonomyRepairItem)
    }

    /**
     * Items and callback are constructor properties, so they are already set when this block
     * builds the list.
     */
    init {
        setupRecyclerView()
    }
}
