/*
 * Sorts estimate question options by ascending order value: orders 1 and 3 give 1 - 3 = -2, so
 * order 1 comes first.
 */
package com.lorrenix.proapp.helpers.sorters;

import com.lorrenix.proapp.entities.EstimateQuestionOption;

import java.util.Comparator;

public class EstimateQuestionOptionsSorter implements Comparator<EstimateQuestionOption> {

    @Override
    public int compare(EstimateQuestionOption option1, EstimateQuestionOption option2) {
        return option1.getOrder() - option2.getOrder();
    }

}
