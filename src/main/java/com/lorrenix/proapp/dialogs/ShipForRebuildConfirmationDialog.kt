/*
 * Shows a dialog where the user picks a day no later than today and an optional note, then
 * confirms shipping for rebuild of the given purchase order items under one estimate. Construction
 * sets up the window, binds the views and adds a row for each item. Picking a day stores a noon
 * Calendar, shows the formatted date and enables confirming. Confirming sends the date, note and
 * item ids and locks the dialog until the request ends. On success it notifies the listener and
 * closes; on an error it unlocks for another try.
 */
package com.lorrenix.proapp.dialogs

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.CalendarView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import com.lorrenix.proapp.R
import com.lorrenix.proapp.entities.PurchaseOrderItem
import com.lorrenix.proapp.entities.requests.ConfirmShippingRebuildRequest
import com.lorrenix.proapp.network.ErrorResponseHelper
import com.lorrenix.proapp.network.ServiceBuilder
import com.lorrenix.proapp.utils.CalendarUtil
import com.lorrenix.proapp.utils.DispatchUtil

import fr.castorflex.android.circularprogressbar.CircularProgressBar

import java.util.Calendar
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The dialog is its own CalendarView listener, so picks on cvCalendar arrive in
 * onSelectedDayChange. A null context throws here because of the non-null assertion.
 */
class ShipForRebuildConfirmationDialog(context: Context?, private val selectedItems: List<PurchaseOrderItem>, private val estimateId: Int) : Dialog(context!!, R.style.DialogTheme), CalendarView.OnDateChangeListener {
    private var callback: PurchaseOrderConfirmationListener? = null
    /**
     * Stays null until a day is picked. It then controls whether the confirm button is enabled and
     * becomes the close date sent to the server.
     */
    private var date: Calendar? = null
    private lateinit var ivClose: ImageView
    private lateinit var calendarContainer: ViewGroup
    private lateinit var tvSelectDate: TextView
    private lateinit var cvCalendar: CalendarView
    private lateinit var vgItemsContainer: ViewGroup
    private lateinit var tvNote: EditText
    private lateinit var btnAction: TextView
    private lateinit var vProgress: CircularProgressBar

    init {
        // No title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE)


        // Resize the window for the keyboard and keep the screen on
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        window!!.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // This must follow requestWindowFeature, which Android accepts only before content is set.
        // It must also come before init(), because init's findViewById calls need this layout.
        setContentView(R.layout.dialog_shipping_rebuild_confirmation)
        setCancelable(true)

        // Init
        init()
    }

    private fun init() {
        // Dialog header
        ivClose = findViewById(R.id.dsrc_close)
        tvSelectDate = findViewById(R.id.dsrc_select_date)
        tvSelectDate.setText(R.string.select_date)
        cvCalendar = findViewById(R.id.dsrc_calendar)
        calendarContainer = findViewById(R.id.dsrc_calendar_card)

        // Fields
        vgItemsContainer = findViewById(R.id.dsrc_item_container)
        tvNote = findViewById(R.id.dsrc_note)
        btnAction = findViewById(R.id.dsrc_action_button)
        vProgress = findViewById(R.id.dsrc_progress)

        // Setup dialog
        ivClose.setOnClickListener { dismiss() }
        btnAction.setOnClickListener { confirmPurchaseOrderItems() }
        // The calendar card is shown when the date label is tapped and hidden again in
        // onSelectedDayChange once a day is picked.
        tvSelectDate.setOnClickListener { calendarContainer.visibility = View.VISIBLE }

        // Populate fields
        populateFields()
    }

    private fun populateFields() {
        // Calendar
        cvCalendar.maxDate = Calendar.getInstance().timeInMillis
        cvCalendar.setOnDateChangeListener(this)

        // Populate selected purchase order items
        for (item in selectedItems) {
            // attachToRoot is false so the container's layout params apply while the row is still
            // added explicitly below.
            val view = LayoutInflater.from(vgItemsContainer.context).inflate(R.layout.item_purchase_order_item, vgItemsContainer, false)

            // Type
            val tvType = view.findViewById<TextView>(R.id.ipoi_type)
            // The badge background is chosen by the item's purchase order type.
            tvType.background = ContextCompat.getDrawable(view.context, DispatchUtil.getDrawableResForPurchaseOrderType(item.type))
            val type = view.findViewById<TextView>(R.id.ipoi_type)
            type.setText(item.type.resValue)

            // Label
            val label = view.findViewById<TextView>(R.id.ipoi_label)
            label.text = item.itemDescription
            vgItemsContainer.addView(view)
        }
    }

    private fun updateConfirmButton() {
        // date is only assigned in onSelectedDayChange, so once a day is picked the button stays
        // enabled.
        btnAction.isEnabled = date != null
    }

    private fun confirmPurchaseOrderItems() {
        val closeDate = CalendarUtil.getServerDateFormatWithZone(date)
        val comment = tvNote.text.toString()
        // The ids keep the same order as selectedItems.
        val ids = IntArray(selectedItems.size)
        for (i in selectedItems.indices) {
            ids[i] = selectedItems[i].id
        }
        showProgress(R.string.confirming)
        // The purchase order id comes from the first item, so selectedItems must be non-empty (an
        // empty list throws here). All ids are sent under that one order.
        ServiceBuilder.getEstimateWS().confirmShippingPurchaseOrderItem(estimateId, selectedItems[0].purchaseOrderId,
                ConfirmShippingRebuildRequest(closeDate, comment, ids)).enqueue(ConfirmPurchaseOrderItemsCallback())
    }

    /**
     * Blocks the confirm button, the close icon and back or outside cancelling while the request
     * runs, so the dialog can't be closed or resubmitted mid-call. The button label switches to
     * the given message, such as R.string.confirming.
     */
    fun showProgress(@StringRes message: Int) {
        btnAction.isClickable = false
        btnAction.setText(message)
        vProgress.visibility = View.VISIBLE
        ivClose.visibility = View.INVISIBLE
        ivClose.isClickable = false
        setCancelable(false)
    }

    /**
     * Undoes showProgress after a failed request.
     */
    private fun hideProgress() {
        btnAction.isClickable = true
        btnAction.setText(R.string.confirm)
        vProgress.visibility = View.GONE
        ivClose.visibility = View.VISIBLE
        ivClose.isClickable = true
        setCancelable(true)
    }

    override fun onSelectedDayChange(view: CalendarView, year: Int, month: Int, dayOfMonth: Int) {
        // The Calendar starts at now in the default time zone before the day fields are
        // overwritten. CalendarView passes a zero-based month, as Calendar.MONTH expects, so March
        // is 2. The time is fixed at 12:00:00.000 so the stored value never carries the moment of
        // picking.
        date = Calendar.getInstance(Locale.US).also { it.set(Calendar.YEAR, year) }.also { it.set(Calendar.MONTH, month) }.also { it.set(Calendar.DAY_OF_MONTH, dayOfMonth) }.also { it.set(Calendar.HOUR_OF_DAY, 12) }.also { it.set(Calendar.MINUTE, 0) }.also { it.set(Calendar.SECOND, 0) }.also { it.set(Calendar.MILLISECOND, 0) }
        tvSelectDate.text = CalendarUtil.getFormattedDateWithDayOfTheWeek(date)
        calendarContainer.visibility = View.GONE
        updateConfirmButton()
    }

    /**
     * If this is never set or is null, the dialog closes on success without notifying anyone.
     */
    fun setConfirmationCallback(callback: PurchaseOrderConfirmationListener?) {
        this.callback = callback
    }

    /**
     * It is an inner class so it can reach callback, hideProgress and dismiss of this dialog. The
     * returned item list is not read.
     */
    private inner class ConfirmPurchaseOrderItemsCallback : Callback<List<PurchaseOrderItem>> {
        override fun onResponse(call: Call<List<PurchaseOrderItem>>, response: Response<List<PurchaseOrderItem>>) {
            // A true result means the error was already reported. The dialog then stays open,
            // leaves its progress state for another try and the listener is not called.
            if (ErrorResponseHelper.handleError(context, response, true)) {
                hideProgress()
                return
            }
            if (callback != null) {
                callback!!.onPurchaseOrderItemsConfirmed()
            }
            dismiss()
        }

        /**
         * A transport failure is reported and the dialog unlocks for another attempt, the same as
         * a handled error response.
         */
        override fun onFailure(call: Call<List<PurchaseOrderItem>>, t: Throwable) {
            ErrorResponseHelper.handleFailure(context, t)
            hideProgress()
        }
    }

    /**
     * Called after a successful confirmation, just before the dialog is dismissed.
     */
    interface PurchaseOrderConfirmationListener {
        fun onPurchaseOrderItemsConfirmed()
    }
}
