/*
 * Orders active dispatches: those whose servicer status is NEEDS_APPOINTMENT come ahead of all
 * others. Within each of those two groups, dispatches are ranked by start time, latest first, with
 * undated ones last. Two dispatches that CalendarUtil says share the same day and time count as
 * equal.
 */
package com.lorrenix.proapp.helpers.sorters;

import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.ServicerStatus;
import com.lorrenix.proapp.utils.CalendarUtil;

import java.util.Calendar;
import java.util.Comparator;

public class ActiveDispatchSorter implements Comparator<Dispatch> {

    @Override
    public int compare(Dispatch dispatch1, Dispatch dispatch2) {
        Calendar dispatch1Starting = dispatch1.getStarting();
        Calendar dispatch2Starting = dispatch2.getStarting();

        if (dispatch1.getServicerStatus() == ServicerStatus.NEEDS_APPOINTMENT && dispatch2.getServicerStatus() != ServicerStatus.NEEDS_APPOINTMENT) {
            return -1;
        } else if (dispatch1.getServicerStatus() != ServicerStatus.NEEDS_APPOINTMENT && dispatch2.getServicerStatus() == ServicerStatus.NEEDS_APPOINTMENT) {
            return 1;
        } else if (dispatch1Starting == null || dispatch2Starting == null) {
            // A missing start time sorts after every dated dispatch of the same section.
            return dispatch1Starting == null ? (dispatch2Starting == null ? 0 : 1) : -1;
        } else if (CalendarUtil.isSameDayTime(dispatch1Starting, dispatch2Starting)) {
            return 0;
        } else {
            // This sorts in descending order: a 9:00 start against a 10:00 start gives 1, so the
            // 10:00 dispatch is placed first.
            return dispatch1Starting.before(dispatch2Starting) ? 1 : -1;
        }
    }

}
