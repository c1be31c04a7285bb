package com.lorrenix.proapp.helpers.sorters;

import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.utils.CalendarUtil;

import java.util.Calendar;
import java.util.Comparator;

/**
 * Orders past dispatches by start time, newest first.
 */
public class PastDispatchSorter implements Comparator<Dispatch> {

    @Override
    public int compare(Dispatch dispatch1, Dispatch dispatch2) {
        Calendar dispatch1Start = dispatch1.getStarting();
        Calendar dispatch2Start = dispatch2.getStarting();
        // A missing start time sorts after every dated dispatch; the same day and time counts as equal.
        if (dispatch1Start == null || dispatch2Start == null) {
            return dispatch1Start == null ? (dispatch2Start == null ? 0 : 1) : -1;
        } else if (CalendarUtil.isSameDayTime(dispatch1Start, dispatch2Start)) {
            return 0;
        } else {
            return dispatch1Start.after(dispatch2Start) ? -1 : 1;
        }
    }

}
