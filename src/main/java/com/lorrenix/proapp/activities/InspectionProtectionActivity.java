/*
 * Shows inspection protection details for a dispatch that open() passes as a serializable extra:
 * the note of its certified taxonomy, and a header title chosen from that taxonomy's coverage
 * status. The back arrow goes back.
 */
package com.lorrenix.proapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.entities.CertifiedTaxonomy;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.TaxonomyCoverageStatus;

public class InspectionProtectionActivity extends AppCompatActivity {

    private TextView tvNote;

    private Dispatch dispatch;

    public static void open(Context context, Dispatch dispatch) {
        Intent intent = new Intent(context, InspectionProtectionActivity.class);
        intent.putExtra("dispatch", dispatch);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_protection);

        initViews();
        setupHeader();

        // Get dispatch info
        dispatch = (Dispatch) getIntent().getSerializableExtra("dispatch");

        // Runs only after dispatch is read, because it dereferences dispatch and its taxonomy.
        populateData();
    }


    private void setupHeader() {
        findViewById(R.id.vh_back_arrow).setOnClickListener(view -> onBackPressed());
    }

    private void initViews() {
        tvNote = findViewById(R.id.aip_note);
    }

    private void populateData() {
        CertifiedTaxonomy taxonomy = dispatch.getCertifiedTaxonomy();

        tvNote.setText(taxonomy.getNote());

        TextView tvTitle = findViewById(R.id.vh_title);
        // EXCLUDED gets the excluded title; every other status, null included, gets the limited
        // title.
        tvTitle.setText(taxonomy.getCoverageStatus() == TaxonomyCoverageStatus.EXCLUDED
                ? R.string.fdo_inspection_protection_excluded_title
                : R.string.fdo_inspection_protection_limited_title);
    }
}
