/*
 * Shows the coverage details for a list of items passed in through an intent extra, one inflated
 * row per item. open packs the list into the intent, and onCreate wires the header and the terms
 * link, reads the list back and calls populate, which sends each item either to the upgrade banner
 * or to addItemView.
 */
package com.lorrenix.proapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.entities.CoveredItemTOC;
import com.lorrenix.proapp.helpers.AndroidActions;
import com.lorrenix.proapp.utils.Util;

import java.io.Serializable;
import java.util.List;

public class WhatIsCoveredActivity extends AppCompatActivity {

    private ViewGroup vgContainer;
    private ViewGroup vgItsCoveredUpgradeContainer;
    private List<CoveredItemTOC> coveredItemTOCList;

    /**
     * The list is cast to Serializable for putExtra, so the runtime list class must implement
     * Serializable or the cast throws ClassCastException.
     */
    public static void open(Context context, List<CoveredItemTOC> itemsTOC) {
        Intent intent = new Intent(context, WhatIsCoveredActivity.class);

        intent.putExtra("covered_items_toc_list", (Serializable) itemsTOC);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_what_is_covered);

        findViewById(R.id.vh_back_arrow).setOnClickListener(v -> onBackPressed());

        ((TextView) findViewById(R.id.vh_title)).setText(R.string.awic_title);

        vgContainer = findViewById(R.id.awic_container);
        vgItsCoveredUpgradeContainer = findViewById(R.id.awic_its_covered_container);

        findViewById(R.id.awic_its_covered_link).setOnClickListener(v ->
                AndroidActions.openUrl(this, "https://www.homeservice.example/terms-of-coverage#covered"));

        // Reads back under the same key that open used; the list is null when the activity was
        // started without it, and populate treats that as empty.
        coveredItemTOCList = (List<CoveredItemTOC>) getIntent().getSerializableExtra("covered_items_toc_list");

        populate();
    }

    private void populate() {
        if (Util.isListEmpty(coveredItemTOCList)) return;
        for (CoveredItemTOC item : coveredItemTOCList) {
            // An item with exactly this name gets no row of its own and only reveals the upgrade
            // banner, so a list holding just that item shows the banner over an empty container.
            if ("It's Covered upgrade".equals(item.getName())) {
                vgItsCoveredUpgradeContainer.setVisibility(View.VISIBLE);
            } else {
                addItemView(item);
            }
        }
    }

    private void addItemView(CoveredItemTOC itemTOC) {
        ViewGroup vgItem = (ViewGroup) LayoutInflater.from(this)
                .inflate(R.layout.item_covered_item_description, vgContainer, false);

        ((TextView) vgItem.findViewById(R.id.icid_name)).setText(itemTOC.getName());

        addText(vgItem.findViewById(R.id.icid_covered), itemTOC.getCovered());
        addText(vgItem.findViewById(R.id.icid_not_covered), itemTOC.getNotCovered());

        vgContainer.addView(vgItem);
    }

    private void addText(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) return;
        // HTML rendering collapses plain newlines, so each one becomes a break tag first; a null
        // or empty text leaves the TextView with whatever its layout gives it.
        textView.setText(HtmlCompat.fromHtml(text.replace("\n", "<br/>"), HtmlCompat.FROM_HTML_MODE_LEGACY));
    }
}
