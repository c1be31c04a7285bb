/*
 * Edits one repair line item (a selected taxonomy item or free text, materials with a quantity,
 * labor, taxes and an optional part number) and returns it as a "repair_item" result. The static
 * launchers send the taxonomy list, an optional existing item and a pricing flag. onCreate then
 * builds the views and, when editing, fills them from the item. Every edit to a price field or to
 * the quantity runs updateTotal, which refreshes the total and the agreed-price banner. Choosing a
 * different taxonomy item in the child screen refills the fields from the agreed pricing. The
 * action button validates the input, writes the fields back into repairItem and finishes.
 */
package com.lorrenix.proapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.constants.Codes;
import com.lorrenix.proapp.constants.Constants;
import com.lorrenix.proapp.entities.RepairItem;
import com.lorrenix.proapp.entities.RepairPrice;
import com.lorrenix.proapp.entities.TaxonomyRepairItem;
import com.lorrenix.proapp.helpers.SuperToast;
import com.lorrenix.proapp.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.proapp.utils.DispatchUtil;
import com.lorrenix.proapp.utils.StringUtil;
import com.lorrenix.proapp.utils.Util;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class RepairItemActivity extends AppCompatActivity
{
    /**
     * Request code for the taxonomy picker; onActivityResult acts only on this code.
     */
    private static final int RC_TAXONOMY_REPAIR_ITEM = 1000;

    private TextView tvQuantity, tvTotal;
    private EditText etMaterials, etLabor, etTaxes, etFreeTaxonomyRepairItem, etPartNumber;
    private ViewGroup vgTaxonomyRepairItems, vgMaterialsAndQuantity, vgLabor, vgTaxes, vgPartNumber;
    private View spaceMaterialsAndQuantity, spaceLaborTax, spacePartNumber;
    private ImageView ivCounterMinus;

    private List<TaxonomyRepairItem> taxonomyRepairItems;
    private RepairItem repairItem;

    /**
     * Passed to DispatchUtil.getAgreedPricing, so it must be set before anything calls
     * getAgreedPricing.
     */
    private boolean useMultipleItemPricing;

    // Fields
    private int quantity = 1;

    // Navigation
    public static void addRepairItem(Fragment fragment, int requestCode,
                                     ArrayList<TaxonomyRepairItem> repairItems, boolean useMultipleItemPricing)
    {
        Intent intent = new Intent(fragment.getContext(), RepairItemActivity.class);
        intent.putExtra("taxonomy_repair_items", repairItems);
        intent.putExtra("use_multiple_item_pricing", useMultipleItemPricing);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void editRepairItem(Fragment fragment, int requestCode, ArrayList<TaxonomyRepairItem> repairItems,
                                      RepairItem repairItem, boolean useMultipleItemPricing)
    {
        Intent intent = new Intent(fragment.getContext(), RepairItemActivity.class);
        intent.putExtra("taxonomy_repair_items", repairItems);
        intent.putExtra("repair_item", repairItem);
        intent.putExtra("use_multiple_item_pricing", useMultipleItemPricing);
        fragment.startActivityForResult(intent, requestCode);
    }

    // Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair_item);

        // Read before initViews, because initViews calls hasTaxonomyRepairItems to choose between
        // the hierarchy view and the free-text field.
        taxonomyRepairItems = (List<TaxonomyRepairItem>) getIntent().getSerializableExtra("taxonomy_repair_items");

        initViews();

        // Read before populateFields, because populateFields runs updateTotal and the banner
        // checks, which look up the agreed pricing with this flag.
        useMultipleItemPricing = getIntent().getBooleanExtra("use_multiple_item_pricing", false);

        if (getIntent().hasExtra("repair_item"))
        {
            // The presence of this extra also marks edit mode elsewhere: populateFields and
            // validate treat the part number as required only when this extra is absent.
            repairItem = (RepairItem) getIntent().getSerializableExtra("repair_item");
            populateFields(false);
        }
        else
        {
            // A new item starts empty, with quantity 0 and amounts 0, and is built with the
            // current time in milliseconds.
            repairItem = new RepairItem(System.currentTimeMillis());
        }
    }

    // Initialization
    private void initViews()
    {
        vgTaxonomyRepairItems = findViewById(R.id.ari_taxonomy_repair_items_container);
        this.etFreeTaxonomyRepairItem = findViewById(R.id.ari_free_taxonomy_repair_item);
        this.etMaterials = findViewById(R.id.ari_materials);
        // Typing in the materials, labor and taxes fields each recomputes the total through the
        // same watcher.
        this.etMaterials.addTextChangedListener((OnTextChangedWatcher) (s, start, before, count) -> updateTotal());

        // Without a taxonomy list, the user names the item in the free-text field instead of
        // picking from the hierarchy.
        if (!hasTaxonomyRepairItems())
        {
            vgTaxonomyRepairItems.setVisibility(View.GONE);
            etFreeTaxonomyRepairItem.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.ari_materials_container).setOnClickListener(v -> etMaterials.requestFocus());

        setupQuantity();

        this.vgMaterialsAndQuantity = findViewById(R.id.ari_materials_quantity_container);
        this.spaceMaterialsAndQuantity = findViewById(R.id.ari_materials_space);
        this.etLabor = findViewById(R.id.ari_labor);

        this.spaceLaborTax = findViewById(R.id.ari_labor_tax_space);
        this.etLabor.addTextChangedListener((OnTextChangedWatcher) (s, start, before, count) -> updateTotal());

        this.vgLabor = findViewById(R.id.ari_labor_container);
        this.vgLabor.setOnClickListener(v -> etLabor.requestFocus());
        this.etTaxes = findViewById(R.id.ari_taxes);
        this.etTaxes.addTextChangedListener((OnTextChangedWatcher) (s, start, before, count) -> updateTotal());
        this.vgTaxes = findViewById(R.id.ari_taxes_container);
        this.vgTaxes.setOnClickListener(v -> etTaxes.requestFocus());
        this.tvTotal = findViewById(R.id.ari_total_value);

        this.vgPartNumber = findViewById(R.id.ari_part_number_container);
        this.spacePartNumber = findViewById(R.id.ari_part_number_space);
        this.etPartNumber = findViewById(R.id.ari_part_number);
    }

    // Setup
    private void populateFields(boolean useAgreedPricing)
    {
        if (hasTaxonomyRepairItems())
        {
            populateRepairItemSelected(repairItem.getTaxonomyRepairItem());
        }
        else
        {
            etFreeTaxonomyRepairItem.setText(repairItem.getTaxonomyRepairItem().getName());
        }

        // Zeroes the amounts of sections this item hides before they are copied into the fields,
        // so a hidden field never holds a stale value.
        resetValuesIfNeeded();

        populateMaterialValue(useAgreedPricing);
        quantity = (repairItem.getQuantity() > 0 && !useAgreedPricing) ? repairItem.getQuantity() : 1;
        ivCounterMinus.setEnabled(quantity > 1);
        tvQuantity.setText(String.valueOf(quantity));

        populateLaborValue(useAgreedPricing);
        populateTaxValue(useAgreedPricing);
        updateTotal();

        ((TextView) findViewById(R.id.ari_action_button)).setText(R.string.save);
        ((TextView) findViewById(R.id.ari_title)).setText(R.string.ari_edit_item_title);

        vgMaterialsAndQuantity.setVisibility(repairItem.shouldShowMaterials() ? View.VISIBLE : View.GONE);
        spaceMaterialsAndQuantity.setVisibility(repairItem.shouldShowMaterials() ? View.VISIBLE : View.GONE);
        vgLabor.setVisibility(repairItem.shouldShowLabor() ? View.VISIBLE : View.GONE);
        vgTaxes.setVisibility(repairItem.shouldShowTax() ? View.VISIBLE : View.GONE);
        // The shared spacer is hidden only when labor and taxes are both hidden.
        spaceLaborTax.setVisibility(!repairItem.shouldShowLabor() && !repairItem.shouldShowTax() ? View.GONE : View.VISIBLE);

        if (repairItem.getTaxonomyRepairItem() != null && repairItem.getTaxonomyRepairItem().hasPartNumber())
        {
            vgPartNumber.setVisibility(View.VISIBLE);
            spacePartNumber.setVisibility(View.VISIBLE);
            etPartNumber.setText(repairItem.getPartNumber());
            boolean editing = getIntent().hasExtra("repair_item");
            // The hint says required only for a new item whose taxonomy item requires a part
            // number; when editing it always says optional.
            etPartNumber.setHint(!editing && repairItem.getTaxonomyRepairItem().isPartNumberRequired() ? R.string.required : R.string.optional);
        }
        else
        {
            vgPartNumber.setVisibility(View.GONE);
            spacePartNumber.setVisibility(View.GONE);
        }
    }

    private void resetValuesIfNeeded()
    {
        if (!repairItem.shouldShowMaterials())
            repairItem.setMaterials(0);

        if (!repairItem.shouldShowLabor())
            repairItem.setLabor(0);

        if (!repairItem.shouldShowTax())
            repairItem.setTaxes(0);
    }

    private void populateMaterialValue(boolean useAgreedPricing)
    {
        Integer amount = (useAgreedPricing && getAgreedPricing() != null) ? (Integer) getAgreedPricing().getMaterial() :
                (repairItem.getMaterials() > 0 ? repairItem.getMaterials() : null);

        if (amount != null && amount > 0)
            etMaterials.setText(String.valueOf(amount / 100D));
        else
            etMaterials.setText(null);
    }

    private void populateLaborValue(boolean useAgreedPricing)
    {
        Integer amount = (useAgreedPricing && getAgreedPricing() != null) ? (Integer) getAgreedPricing().getLabor() :
                (repairItem.getLabor() > 0 ? repairItem.getLabor() : null);

        if (amount != null && amount > 0)
            etLabor.setText(String.valueOf(amount / 100D));
        else
            etLabor.setText(null);
    }

    private void populateTaxValue(boolean useAgreedPricing)
    {
        Integer amount = (useAgreedPricing && getAgreedPricing() != null) ? (Integer) getAgreedPricing().getTaxes() :
                (repairItem.getTaxes() > 0 ? repairItem.getTaxes() : null);

        if (amount != null && amount > 0)
            etTaxes.setText(String.valueOf(amount / 100D));
        else
            etTaxes.setText(null);
    }

    private void setupQuantity()
    {
        tvQuantity = findViewById(R.id.ari_quantity_value);
        ivCounterMinus = findViewById(R.id.ari_counter_minus);
        // Starts disabled because the quantity starts at 1; the minus button is enabled only while
        // the quantity is above 1, which keeps it from going below 1.
        ivCounterMinus.setEnabled(false);
        ivCounterMinus.setOnClickListener(v -> reduceQuantity());
        findViewById(R.id.ari_counter_plus).setOnClickListener(v -> addQuantity());
    }

    // Increment quantity
    private void addQuantity()
    {
        quantity++;
        tvQuantity.setText(String.valueOf(quantity));
        ivCounterMinus.setEnabled(quantity > 1);
        updateTotal();
    }

    // Decrement quantity
    private void reduceQuantity()
    {
        quantity--;
        tvQuantity.setText(String.valueOf(quantity));
        ivCounterMinus.setEnabled(quantity > 1);
        updateTotal();
    }

    // Setup taxonomy repair item hierarchy; every level is tagged with the selected item
    private void populateRepairItemSelected(TaxonomyRepairItem taxonomyRepairItem)
    {
        vgTaxonomyRepairItems.removeAllViews();

        TaxonomyRepairItem parent = taxonomyRepairItem;
        while (parent != null)
        {
            TextView tvActionSelected = (TextView) LayoutInflater.from(this).inflate(R.layout.item_selected_repair_item,
                    vgTaxonomyRepairItems, false);
            tvActionSelected.setText(parent.getName());

            // Each level is tagged with the selected item, not with its own level, so
            // getTaxonomyRepairItem gets the selection from whichever view is at index 0.
            tvActionSelected.setTag(taxonomyRepairItem);
            tvActionSelected.setOnClickListener(this::onTaxonomyRepairItemClicked);

            vgTaxonomyRepairItems.addView(tvActionSelected, 0);

            parent = parent.getParent();
        }
    }

    // Result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, including a cancel, leaves the current selection unchanged.
        if (requestCode == RC_TAXONOMY_REPAIR_ITEM && resultCode == Codes.RESULT_CODE_ADDED)
        {
            repairItem.setTaxonomyRepairItem(
                    (TaxonomyRepairItem) data.getSerializableExtra("taxonomy_repair_item"));
            // true: the newly picked item's agreed pricing replaces the entered amounts.
            populateFields(true);
        }
    }

    private void checkAgreedPrice()
    {
        if (repairItem.getTaxonomyRepairItem() == null ||
                repairItem.getTaxonomyRepairItem().isIgnoreMultipleRepair() || getAgreedPricing() == null)
        {
            showIncreasePriceBanner(false);
            return;
        }

        showIncreasePriceBanner(getValueInCents(etMaterials) + getValueInCents(etLabor) +
                getValueInCents(etTaxes) > getAgreedPricing().getSum());

    }

    private boolean isAgreedPriceChanged()
    {
        if (repairItem.getTaxonomyRepairItem() == null ||
                repairItem.getTaxonomyRepairItem().isIgnoreMultipleRepair() || getAgreedPricing() == null)
            return false;

        return (getValueInCents(etMaterials) != getAgreedPricing().getMaterial() ||
                getValueInCents(etLabor) != getAgreedPricing().getLabor() ||
                getValueInCents(etTaxes) != getAgreedPricing().getTaxes());
    }

    // Recalculate the total and refresh the price banner
    private void updateTotal()
    {
        double total = quantity * this.valueOf(etMaterials) + this.valueOf(etLabor) +
                this.valueOf(etTaxes);
        // Uses the dollar values from valueOf, not cents. Empty or unparseable fields count as 0.
        tvTotal.setText(StringUtil.formatDollarValue(total));
        checkAgreedPrice();
    }

    // Show or hide banner when the price exceeds the agreed pricing
    private void showIncreasePriceBanner(boolean show)
    {
        findViewById(R.id.ari_price_increase_container).setVisibility(show ? View.VISIBLE : View.GONE);
        // When no agreed pricing exists, only the visibility is changed and the message and revert
        // button are left untouched.
        if (getAgreedPricing() == null)
            return;
        ((TextView) findViewById(R.id.ari_price_increase_message)).setText(
                getString(R.string.raised_price_placeholder, tvTotal.getText(),
                        StringUtil.formatDollarValue(getAgreedPricing().getSum())));
        // The listener is set again on every call. Revert copies the agreed amounts into
        // repairItem and refills the fields with useAgreedPricing false, so the quantity comes
        // from repairItem again.
        findViewById(R.id.ari_price_revert_btn).setOnClickListener(view ->
        {
            RepairPrice repairPrice = getAgreedPricing();
            if (repairPrice != null)
            {
                repairItem.setMaterials(repairPrice.getMaterial());
                repairItem.setLabor(repairPrice.getLabor());
                repairItem.setTaxes(repairPrice.getTaxes());
                populateFields(false);
            }
        });
    }

    // Listeners
    public void onActionButtonClicked(View v)
    {
        // Nothing is written to repairItem unless validation passes.
        if (!validate()) return;

        TaxonomyRepairItem selectedRepairItem = getTaxonomyRepairItem();
        repairItem.setTaxonomyRepairItem(selectedRepairItem);
        if (hasTaxonomyRepairItems())
        {
            // For a custom item, the custom name is taken from the first hierarchy view's text
            // with the "[Custom] " prefix removed.
            if (selectedRepairItem.isCustomItem())
                repairItem.setCustomRepairItem(getTopRepairItemView().getText().toString().replace("[Custom] ", ""));
            else
                repairItem.setCustomRepairItem(null);
        }
        else
        {
            repairItem.setCustomRepairItem(etFreeTaxonomyRepairItem.getText().toString());
        }

        repairItem.setMaterials(getValueInCents(etMaterials));
        repairItem.setQuantity(quantity);
        repairItem.setLabor(getValueInCents(etLabor));
        repairItem.setTaxes(getValueInCents(etTaxes));
        repairItem.setAgreedPriceChanged(isAgreedPriceChanged());
        // The part number is saved from the field first, then cleared for a non-custom item that
        // has no part number.
        repairItem.setPartNumber(etPartNumber.getText().toString());
        if (selectedRepairItem != null && !selectedRepairItem.isCustomItem() && !selectedRepairItem.hasPartNumber())
            repairItem.setPartNumber(null);

        Intent intent = new Intent();
        intent.putExtra("repair_item", repairItem);
        // Returns the whole item under the same "repair_item" key that the edit launcher uses.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void onCloseClicked(View v)
    {
        finish();
    }

    // Helpers
    private double valueOf(EditText editText)
    {
        try
        {
            return Double.parseDouble(editText.getText().toString());
        }
        catch (NumberFormatException e)
        {
            Timber.d(e);
            return 0;
        }
    }

    /**
     * Same parsing as valueOf, but an unparseable value is logged as an error, and the dollars are
     * converted to cents by Util.dollarsToCents.
     */
    private int getValueInCents(EditText editText)
    {
        double value;
        try
        {
            value = Double.parseDouble(editText.getText().toString());
        }
        catch (NumberFormatException e)
        {
            value = 0d;
            Timber.e(e);
        }

        return Util.dollarsToCents(value);
    }

    private boolean hasTaxonomyRepairItems()
    {
        return !Util.isListEmpty(taxonomyRepairItems);
    }

    /**
     * Without a taxonomy list, builds a custom-input item named from the free text. Otherwise it
     * returns the selected item from the tag of the first hierarchy view.
     */
    private TaxonomyRepairItem getTaxonomyRepairItem()
    {
        if (!hasTaxonomyRepairItems())
            return new TaxonomyRepairItem(Constants.CUSTOM_INPUT_TAXONOMY_REPAIR_ITEM, etFreeTaxonomyRepairItem.getText().toString());
        return (TaxonomyRepairItem) getTopRepairItemView().getTag();
    }

    private TextView getTopRepairItemView()
    {
        return (TextView) vgTaxonomyRepairItems.getChildAt(0);
    }

    private RepairPrice getAgreedPricing()
    {
        return DispatchUtil.getAgreedPricing(repairItem, useMultipleItemPricing);
    }

    /**
     * Requires either a selected taxonomy item or non-empty free text. A required part number is
     * checked only when adding, not when editing. The first failing rule shows an error toast and
     * stops the check.
     */
    private boolean validate()
    {
        if (hasTaxonomyRepairItems())
        {
            if (getTaxonomyRepairItem() == null)
            {
                SuperToast.show(this, R.string.ari_select_all_levels,
                        R.style.ToastError);
                return false;
            }

            if (!getIntent().hasExtra("repair_item") && getTaxonomyRepairItem().hasPartNumber() && getTaxonomyRepairItem().isPartNumberRequired() && etPartNumber.getText().toString().trim().isEmpty())
            {
                SuperToast.show(this, R.string.ari_part_number_hint,
                        R.style.ToastError);
                return false;
            }
        }
        else
        {
            if (etFreeTaxonomyRepairItem.getText().length() == 0)
            {
                SuperToast.show(this, R.string.ari_free_repair_item_hint,
                        R.style.ToastError);
                return false;
            }
        }

        return true;
    }

    // Listeners
    public void onTaxonomyRepairItemClicked(View v)
    {
        System.out.println("Clicked taxonomy repair item");
        TaxonomyRepairItemsActivity.openTaxonomyRepairItem(this, RC_TAXONOMY_REPAIR_ITEM,
                (ArrayList<TaxonomyRepairItem>) taxonomyRepairItems, (TaxonomyRepairItem) v.getTag());
    }
}
