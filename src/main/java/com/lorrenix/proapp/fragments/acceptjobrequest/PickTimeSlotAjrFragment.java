/*
 * Lets the technician pick a day for the job, drawing one card per time slot into a container. The
 * standard list holds the dispatch's preferred slots 1 and 2, plus slot 3 when present and valid.
 * The extended list holds generated 08:00–18:00 slots for upcoming days, skipping Sundays and the
 * preferred days. A toggle button, visible only when rescheduling, switches between the two lists.
 * Picking a card stores the slot in the host activity and opens SetTimeAjrFragment. Cards whose
 * slot has no start time left are greyed out and disabled.
 */
package com.lorrenix.proapp.fragments.acceptjobrequest;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.constants.Constants;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.TimeSlot;
import com.lorrenix.proapp.utils.CalendarUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PickTimeSlotAjrFragment extends AcceptJobRequestFragment {

    private ViewGroup vgTimeSlotContainer;
    private TextView btnChooseAnotherTime;
    /**
     * Kept on the instance, so a recreated view shows whichever list was showing before.
     */
    private boolean customTimeSlotsShown = false;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_pick_time_slot_ajr;
    }

    @Override
    protected void initViews(View view) {
        vgTimeSlotContainer = view.findViewById(R.id.fpts_time_slot_container);
        btnChooseAnotherTime = view.findViewById(R.id.fpts_choose_another_time);
    }

    @Override
    protected void onCreateViewFinished() {
        super.onCreateViewFinished();

        Dispatch dispatch = getJobRequest().getDispatch();
        if (customTimeSlotsShown) {
            populateExtendedSelection(dispatch);
        } else {
            populateStandardSelection(dispatch);
        }
        populateChooseAnotherTime(dispatch);
    }

    private void populateStandardSelection(Dispatch dispatch) {
        // Cleared first so that switching lists replaces the cards instead of appending to them.
        vgTimeSlotContainer.removeAllViews();
        populateTimeSlot(dispatch.getPreferredTimeSlot1());
        populateTimeSlot(dispatch.getPreferredTimeSlot2());

        if (dispatch.getPreferredTimeSlot3() != null
                && !dispatch.getPreferredTimeSlot3().isInvalid()) {

            populateTimeSlot(dispatch.getPreferredTimeSlot3());
        }
    }

    private void populateChooseAnotherTime(Dispatch dispatch) {
        // The label names the list the button switches to, not the one on screen.
        btnChooseAnotherTime.setText(customTimeSlotsShown ?
                R.string.fpts_ajr_show_customers_dates : R.string.fpts_ajr_choose_another_date);
        btnChooseAnotherTime.setVisibility(isRescheduling() ? View.VISIBLE : View.GONE);
        // The listener keeps the dispatch from this view creation. It flips the flag, rebuilds the
        // cards and swaps the label.
        btnChooseAnotherTime.setOnClickListener(v -> {
            if (customTimeSlotsShown) {
                customTimeSlotsShown = false;
                populateStandardSelection(dispatch);
                btnChooseAnotherTime.setText(R.string.fpts_ajr_choose_another_date);
            } else {
                customTimeSlotsShown = true;
                populateExtendedSelection(dispatch);
                btnChooseAnotherTime.setText(R.string.fpts_ajr_show_customers_dates);
            }
        });
    }

    private void populateExtendedSelection(Dispatch dispatch) {
        vgTimeSlotContainer.removeAllViews();

        List<TimeSlot> timeSlots = prepareExtendedList(dispatch);
        for (TimeSlot timeSlot : timeSlots) {
            populateTimeSlot(timeSlot);
        }
    }

    private ArrayList<TimeSlot> prepareExtendedList(Dispatch dispatch) {
        ArrayList<TimeSlot> timeSlots = new ArrayList<>();

        // i counts days from today, with today at i = 0. The loop stops only when enough slots are
        // collected, so each skipped day pushes the range one day further.
        for (int i = 0, j = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
             timeSlots.size() < Constants.MAX_NUMBER_OF_CUSTOM_DAYS;
             i++) {

            Calendar day = Calendar.getInstance();
            // Calendar is lenient by default, so an overflowing day of year rolls into the next
            // year. For example, j = 364 and i = 3 in a 365-day year gives day 367, which is 2
            // January of the next year.
            day.set(Calendar.DAY_OF_YEAR, j + i);
            // Times are sent on the minute, so the seconds of now are dropped.
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);

            // start and end copy the day's date and then set 08:00 and 18:00, giving a 10-hour
            // slot.
            Calendar start = Calendar.getInstance();
            start.setTime(day.getTime());
            start.set(Calendar.HOUR_OF_DAY, 8);
            start.set(Calendar.MINUTE, 0);

            Calendar end = Calendar.getInstance();
            end.setTime(day.getTime());
            end.set(Calendar.HOUR_OF_DAY, 18);
            end.set(Calendar.MINUTE, 0);

            /*
                prevent time slots for Sunday
                prevent time slots that already exist in dispatch
             */
            TimeSlot timeSlot = new TimeSlot(day, start, end);
            // Because && binds tighter than ||, the Sunday test sits outside the slot-3
            // conditions, so Sundays are skipped even when slot 3 is absent. Slots 1 and 2 are
            // read without a null check, so they must exist.
            if (CalendarUtil.isSameDay(day, dispatch.getPreferredTimeSlot1().getDay())
                    || CalendarUtil.isSameDay(day, dispatch.getPreferredTimeSlot2().getDay())
                    || (dispatch.getPreferredTimeSlot3() != null
                    && !dispatch.getPreferredTimeSlot3().isInvalid()
                    && CalendarUtil.isSameDay(day, dispatch.getPreferredTimeSlot3().getDay())
                    || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)) {
                // A skipped day adds nothing to the list, so it does not count toward the maximum.
                continue;
            }
            timeSlots.add(timeSlot);
        }
        return timeSlots;
    }

    private void populateTimeSlot(TimeSlot timeSlot) {
        ViewGroup vgTimeSlot = (ViewGroup) LayoutInflater.from(getContext()).inflate(
                R.layout.item_time_slot_time_of_day, vgTimeSlotContainer, false);

        vgTimeSlot.setTag(timeSlot);

        TextView tvDay = vgTimeSlot.findViewById(R.id.itstd_day);
        tvDay.setText(timeSlot.getWeekDay());

        TextView tvMonth = vgTimeSlot.findViewById(R.id.itstd_month);
        tvMonth.setText(timeSlot.getMonth());

        TextView tvDate = vgTimeSlot.findViewById(R.id.itstd_date);
        tvDate.setText(timeSlot.getDayOfMonthAsString());

        // A slot with no half-hour start left (its last start, 30 minutes before its end, has
        // passed) stays in the list but is greyed out, for example today's extended slot after
        // 17:30.
        Calendar lastStart = (Calendar) timeSlot.getEndDateAndTime().clone();
        lastStart.add(Calendar.MINUTE, -30);
        if (!lastStart.after(Calendar.getInstance())) {
            disableTimeSlot(vgTimeSlot);
        }

        // Disabled cards get the listener too. A disabled view does not turn touches into clicks,
        // so only live slots reach onTimeSlotSelected.
        vgTimeSlot.setOnClickListener(v -> onTimeSlotSelected(timeSlot));

        vgTimeSlotContainer.addView(vgTimeSlot);
    }

    private void disableTimeSlot(ViewGroup vgTimeSlot) {
        vgTimeSlot.setActivated(false);
        vgTimeSlot.setEnabled(false);
        // Alpha is set back to full, so the disabled look comes only from the grey text and the
        // flat card.
        vgTimeSlot.setAlpha(1);

        int color = ContextCompat.getColor(vgTimeSlot.getContext(), R.color.tower_gray);

        TextView tvDay = vgTimeSlot.findViewById(R.id.itstd_day);
        tvDay.setTextColor(color);

        TextView tvMonth = vgTimeSlot.findViewById(R.id.itstd_month);
        tvMonth.setTextColor(color);

        TextView tvDate = vgTimeSlot.findViewById(R.id.itstd_date);
        tvDate.setTextColor(color);

        CardView cardView = vgTimeSlot.findViewById(R.id.itstd_card);
        // Zero elevation removes the card's shadow, so the disabled card looks flat.
        cardView.setCardElevation(0);
    }

    private void onTimeSlotSelected(TimeSlot timeSlot) {
        // Stored in the activity, so the next step can read it through getSelectedTimeSlot.
        setSelectedTimeSlot(timeSlot);

        // No extras are passed, because the chosen slot travels through the activity.
        openNextScreen(SetTimeAjrFragment.class, null);
    }
}
