/*
 * Orders taxonomy repair items from highest to lowest frequency.
 */
package com.lorrenix.proapp.helpers.sorters

import com.lorrenix.proapp.entities.TaxonomyRepairItem

import java.util.Comparator

class TaxonomyRepairItemSorter : Comparator<TaxonomyRepairItem> {
    /**
     * Frequencies 5 and 3 give -2, so 5 sorts first.
     */
    override fun compare(tri1: TaxonomyRepairItem, tri2: TaxonomyRepairItem): Int =
        tri2.frequency - tri1.frequency
}
