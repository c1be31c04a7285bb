/*
 * Shows an editable list of parts passed in from a fragment. Tapping a part opens PartActivity to
 * edit it, and the add button opens it to create one. Results come back through onActivityResult
 * and are told apart by request code. Deleting asks for confirmation; removed parts that already
 * have a positive id are collected separately. Pressing back, including the header arrow, returns
 * both the current list and the deleted list with Codes.RESULT_CODE_REFRESH.
 */
package com.lorrenix.proapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.PartsAdapter;
import com.lorrenix.proapp.constants.Codes;
import com.lorrenix.proapp.entities.Part;
import com.lorrenix.proapp.entities.PlanType;
import com.lorrenix.proapp.helpers.AndroidActions;
import com.lorrenix.proapp.utils.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PartsActivity extends AppCompatActivity {

    /**
     * The two request codes let onActivityResult tell an added part from an edited one.
     */
    private static final int RC_ADD_PART = 100;
    private static final int RC_EDIT_PART = 101;

    private RecyclerView recyclerView;
    private PartsAdapter partsAdapter;
    private ViewGroup vgEmptyMessage;
    /**
     * Remembers the tapped part so the edit result can replace that exact entry.
     */
    private Part partForEdit;
    /**
     * Holds only removed parts that had a positive id, so the caller receives them as
     * "deleted_parts".
     */
    private List<Part> deletedParts = new ArrayList<>();
    private PlanType planType;

    public static void startForResult(Fragment fragment, int requestCode, List<Part> parts,
                                      PlanType planType) {
        Intent intent = new Intent(fragment.getActivity(), PartsActivity.class);
        // The extra is left out when the list is null.
        if (parts != null) {
            intent.putExtra("parts", (Serializable) parts);
        }
        intent.putExtra("dispatch_plan_type", planType);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parts);
        initViews();
        partsAdapter.setParts(
            (List<Part>) getIntent().getSerializableExtra("parts"));
        planType =
            (PlanType) getIntent().getSerializableExtra("dispatch_plan_type");
        // Runs after the adapter has received its initial parts, so the empty message matches
        // them.
        updateUI();
    }

    private void initViews() {
        findViewById(R.id.vh_back_arrow).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.vh_call_super).setVisibility(View.VISIBLE);
        findViewById(R.id.vh_call_super).setOnClickListener(v ->
            AndroidActions.dialSuper(this, planType));
        TextView tvTitle = findViewById(R.id.vh_title);
        tvTitle.setText(R.string.parts);

        vgEmptyMessage = findViewById(R.id.ap_empty_message_container);

        recyclerView = findViewById(R.id.ap_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        partsAdapter =
            new PartsAdapter(v -> onPartClicked((Part) v.getTag()),
                v -> onDeletePartClicked((Part) v.getTag()));
        recyclerView.setAdapter(partsAdapter);
    }

    private void updateUI() {
        if (Util.isListEmpty(partsAdapter.getParts())) {
            vgEmptyMessage.setVisibility(View.VISIBLE);
        } else {
            vgEmptyMessage.setVisibility(View.GONE);
        }
    }

    private void onPartClicked(Part part) {
        partForEdit = part;
        PartActivity.startForResult(this, RC_EDIT_PART, part, planType);
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        // The result is set before super.onBackPressed finishes the activity, so it reaches the
        // caller.
        result.putExtra("parts", (Serializable) partsAdapter.getParts());
        result.putExtra("deleted_parts", (Serializable) deletedParts);
        setResult(Codes.RESULT_CODE_REFRESH, result);
        super.onBackPressed();
    }

    private void onDeletePartClicked(Part part) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_part);
        builder.setMessage(R.string.delete_part_message);
        builder.setNegativeButton(R.string.cancel, (dialog, i) -> dialog.dismiss());
        builder.setPositiveButton(R.string.yes, (dialog, i) -> deletePart(part, dialog));
        builder.show();
    }

    private void deletePart(Part part, DialogInterface dialog) {
        partsAdapter.removePart(part);
        // A part with a null or zero id is dropped without a record; one with id 7 is added to
        // deletedParts.
        if (part.getId() != null && part.getId() > 0) {
            deletedParts.add(part);
        }
        updateUI();
        dialog.dismiss();
    }

    public void onAddPartClicked(View view) {
        PartActivity.startForResult(this, RC_ADD_PART, planType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_ADD_PART && resultCode == Codes.RESULT_CODE_REFRESH) {
            // PartActivity always puts "part" in its result when it returns RESULT_CODE_REFRESH.
            partsAdapter.addPart((Part) data.getSerializableExtra("part"));
        }
        if (requestCode == RC_EDIT_PART && resultCode == Codes.RESULT_CODE_REFRESH) {
            partsAdapter.replacePart(partForEdit,
                (Part) data.getSerializableExtra("part"));
        }
        // Runs after every result, including cancelled ones.
        updateUI();
    }
}
