/*
 * Ranks estimate questions by ascending order value; a negative difference places the first
 * question earlier.
 */
package com.lorrenix.proapp.helpers.sorters;

import com.lorrenix.proapp.entities.EstimateQuestion;

import java.util.Comparator;

public class EstimateQuestionsSorter implements Comparator<EstimateQuestion> {

    @Override
    public int compare(EstimateQuestion q1, EstimateQuestion q2) {
        return q1.getOrder() - q2.getOrder();
    }

}
