/*
 * Runs a form that creates a new Part or edits an existing one, then returns it to the caller. The
 * overload that takes a part puts it in the "part" extra; onCreate detects that extra and fills
 * the fields, while without it part stays null until submit. A quantity counter starts at 1 and
 * its minus button is disabled at 1 or below. The unit price is typed in dollars and stored
 * through Util.dollarsToCents. On a valid submit the part goes back under "part" with
 * Codes.RESULT_CODE_REFRESH; an invalid field gets focus and a warning toast.
 */
package com.lorrenix.proapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.constants.Codes;
import com.lorrenix.proapp.entities.Part;
import com.lorrenix.proapp.entities.PlanType;
import com.lorrenix.proapp.helpers.AndroidActions;
import com.lorrenix.proapp.helpers.SuperToast;
import com.lorrenix.proapp.utils.ResourcesUtil;
import com.lorrenix.proapp.utils.StringUtil;
import com.lorrenix.proapp.utils.Util;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import timber.log.Timber;

public class PartActivity extends AppCompatActivity {

    private EditText etPartIdModel;
    private TextView tvQuantity;
    private ImageView ivCounterMinus;
    private EditText etUnitPrice;
    private EditText etDescription;
    private View btnAdd;
    /**
     * Starts at 1 for a new part; populateData overwrites it when editing.
     */
    private int quantity = 1;

    private int defaultMargin;
    private Part part;
    /**
     * Read by the call button's click lambda, so it only has to be set before the first click.
     */
    private PlanType planType;

    /**
     * Edit mode: the part is sent along so the form opens filled in.
     */
    public static void startForResult(Activity activity, int requestCode, Part part,
                                      PlanType planType) {
        Intent intent = new Intent(activity, PartActivity.class);
        intent.putExtra("part", part);
        intent.putExtra("dispatch_plan_type", planType);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Add mode: no "part" extra is sent, so onCreate leaves part null.
     */
    public static void startForResult(Activity activity, int requestCode, PlanType planType) {
        Intent intent = new Intent(activity, PartActivity.class);
        intent.putExtra("dispatch_plan_type", planType);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultMargin = ResourcesUtil.getDimensionPixelSize(this, R.dimen.default_margin);
        setContentView(R.layout.activity_part);
        initViews();
        KeyboardVisibilityEvent.setEventListener(this, this::onKeyboardToggleEvent);

        // The presence of the extra alone decides between edit and add mode.
        if (getIntent().hasExtra("part")) {
            part = (Part) getIntent().getSerializableExtra("part");
            populateData();
        }

        // Read after initViews, which is fine because the call lambda reads the field only when
        // clicked.
        planType =
            (PlanType) getIntent().getSerializableExtra("dispatch_plan_type");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the soft keyboard every time the screen resumes.
        Util.closeSoftKeyboard(this);
    }

    private void initViews() {

        findViewById(R.id.vh_back_arrow).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.vh_call_super).setVisibility(View.VISIBLE);
        findViewById(R.id.vh_call_super).setOnClickListener(v ->
            AndroidActions.dialSuper(this, planType));
        TextView tvTitle = findViewById(R.id.vh_title);
        tvTitle.setText(R.string.add_part);

        etPartIdModel = findViewById(R.id.apart_part_id_model_edit_text);
        setupQuantity();
        etUnitPrice = findViewById(R.id.apart_price_edit_text);
        etDescription = findViewById(R.id.apart_description_edit_text);
        btnAdd = findViewById(R.id.apart_add_button);
    }

    private void setupQuantity() {
        tvQuantity = findViewById(R.id.apart_quantity_value);
        ivCounterMinus = findViewById(R.id.apart_counter_minus);
        // Disabled at first because the starting quantity is 1.
        ivCounterMinus.setEnabled(false);
        ivCounterMinus.setOnClickListener(v -> reduceQuantity());
        findViewById(R.id.apart_counter_plus).setOnClickListener(v -> addQuantity());
    }

    private void addQuantity() {
        quantity++;
        tvQuantity.setText(String.valueOf(quantity));
        // Going from 1 to 2 enables the minus button.
        ivCounterMinus.setEnabled(quantity > 1);
    }

    private void reduceQuantity() {
        quantity--;
        tvQuantity.setText(String.valueOf(quantity));
        // Going from 2 to 1 disables it again, so the buttons cannot take the quantity below 1.
        ivCounterMinus.setEnabled(quantity > 1);
    }

    private void populateData() {
        etPartIdModel.setText(part.getModelNumber());
        quantity = part.getQuantity();
        tvQuantity.setText(String.valueOf(quantity));
        // An incoming quantity of 1 or less leaves the minus button disabled.
        ivCounterMinus.setEnabled(quantity > 1);
        // The shown text is parsed back with Double.valueOf on submit, so a format that does not
        // parse would fail validation unless the user edits it.
        etUnitPrice.setText(StringUtil.formatDollarValue(part.getPrice(), false));
        etDescription.setText(part.getDescription());
    }

    private void onKeyboardToggleEvent(boolean isOpen) {
        if (isOpen) {
            ((LinearLayout.LayoutParams) btnAdd.getLayoutParams()).leftMargin = 0;
            ((LinearLayout.LayoutParams) btnAdd.getLayoutParams()).rightMargin = 0;
            ((LinearLayout.LayoutParams) btnAdd.getLayoutParams()).bottomMargin = 0;
            // Margins were changed on the existing params object, so the view needs a new layout
            // pass to show them.
            btnAdd.requestLayout();
            btnAdd.setBackgroundResource(R.drawable.selector_dark);
            return;
        }
        ((LinearLayout.LayoutParams) btnAdd.getLayoutParams()).leftMargin = defaultMargin;
        ((LinearLayout.LayoutParams) btnAdd.getLayoutParams()).rightMargin = defaultMargin;
        ((LinearLayout.LayoutParams) btnAdd.getLayoutParams()).bottomMargin = defaultMargin;
        btnAdd.requestLayout();
        btnAdd.setBackgroundResource(R.drawable.selector_rounded_dark);
    }

    public void onAddClicked(View view) {
        if (!validate()) {
            return;
        }

        // In edit mode the received object is updated, keeping any other fields it carries; in add
        // mode a new Part is made.
        if (part == null) {
            part = new Part();
        }

        part.setModelNumber(etPartIdModel.getText().toString());
        part.setQuantity(quantity);
        // Cannot throw here because validate already parsed the same text; "12.5" becomes 12.5
        // before the cents conversion.
        double price = Double.valueOf(etUnitPrice.getText().toString());
        part.setPrice(Util.dollarsToCents(price));
        part.setDescription(etDescription.getText().toString());

        Intent result = new Intent();
        result.putExtra("part", part);
        // Callers act on the result only when this code matches Codes.RESULT_CODE_REFRESH.
        setResult(Codes.RESULT_CODE_REFRESH, result);
        finish();
    }

    /**
     * Checks model, price text, price parse and description in that order. The first failure
     * focuses that field and shows a toast whose text is the field's label.
     */
    private boolean validate() {
        if (TextUtils.isEmpty(etPartIdModel.getText())) {
            etPartIdModel.requestFocus();
            SuperToast.show(this, R.string.part_id_model, R.style.ToastWarning);
            return false;
        }

        if (TextUtils.isEmpty(etUnitPrice.getText())) {
            etUnitPrice.requestFocus();
            SuperToast.show(this, R.string.unit_price, R.style.ToastWarning);
            return false;
        }
        try {
            // Only parsed to catch text such as "1.2.3" or ".", which throw NumberFormatException.
            Double.valueOf(etUnitPrice.getText().toString());
        } catch (NumberFormatException e) {
            Timber.e(e);
            etUnitPrice.requestFocus();
            SuperToast.show(this, R.string.unit_price, R.style.ToastWarning);
            return false;
        }

        if (TextUtils.isEmpty(etDescription.getText())) {
            etDescription.requestFocus();
            SuperToast.show(this, R.string.description_hint, R.style.ToastWarning);
            return false;
        }
        return true;
    }
}
