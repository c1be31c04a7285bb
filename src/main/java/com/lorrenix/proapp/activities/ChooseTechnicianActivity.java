/*
 * Loads the technician list into a grid of up to three columns, or shows an empty message with a
 * refresh action when the list is empty or the load fails. Tapping a technician asks for
 * confirmation, then sends that technician's id. On a successful reply, the returned technician is
 * stored in preferences, push token registration starts, HomeActivity opens and this screen
 * finishes. The activity is the callback for the list loads from onCreate and refresh, while
 * selection uses its own anonymous callback.
 */
package com.lorrenix.proapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.TechniciansAdapter;
import com.lorrenix.proapp.entities.Technician;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.prefs.ProPrefs;
import com.lorrenix.proapp.services.RegisterPushTokenService;
import com.lorrenix.proapp.utils.Util;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

@Deprecated
public class ChooseTechnicianActivity extends AppCompatActivity implements Callback<List<Technician>> {

    /**
     * Maximum span count. A shorter list uses one column per technician, so two technicians get
     * two columns.
     */
    private static final int COLUMNS_COUNT = 3;

    private View vProgress;
    private ViewGroup vgTechnicians;
    private ViewGroup vgNoTechnicians;
    private RecyclerView recyclerView;
    private TechniciansAdapter techniciansAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_technician);
        initViews();
        ServiceBuilder.getTechnicianWS().getTechnicians(false).enqueue(this);
    }

    private void initViews() {
        vProgress = findViewById(R.id.act_progress);
        setupTechniciansView();
        vgNoTechnicians = findViewById(R.id.act_no_technicians_container);
    }

    private void setupTechniciansView() {
        vgTechnicians = findViewById(R.id.act_technicians_container);
        recyclerView = findViewById(R.id.act_recycler_view);
        GridLayoutManager layoutManager = new GridLayoutManager(this, COLUMNS_COUNT);
        recyclerView.setLayoutManager(layoutManager);
        techniciansAdapter = new TechniciansAdapter(this::onTechnicianClicked);
        recyclerView.setAdapter(techniciansAdapter);
    }

    private void onTechnicianClicked(View view) {
        // The cast requires the clicked view's tag to hold a Technician.
        Technician technician = (Technician) view.getTag();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(technician.getServicerName());
        builder.setMessage(getString(R.string.act_login_as_tech_message, technician.getName()));
        // Only the two buttons can close the dialog.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            onTechnicianSelected(technician);
            dialog.dismiss();
        });
        builder.show();
    }

    private void onTechnicianSelected(Technician technician) {
        // The grid is hidden while the choice is sent and shown again on any error or failure, so
        // another technician can be picked.
        vgTechnicians.setVisibility(View.GONE);
        vProgress.setVisibility(View.VISIBLE);
        ServiceBuilder.getTechnicianWS().chooseTechnician(technician.getId()).enqueue(new Callback<Technician>() {
            @Override
            public void onResponse(Call<Technician> call, Response<Technician> response) {
                vProgress.setVisibility(View.GONE);
                // A successful status with an empty body is handled as an error.
                if (response.isSuccessful() && response.body() != null) {
                    loginAsTechnician(response.body());
                } else {
                    vgTechnicians.setVisibility(View.VISIBLE);
                    ErrorResponseHelper.handleError(ChooseTechnicianActivity.this, response);
                }
            }

            @Override
            public void onFailure(Call<Technician> call, Throwable t) {
                Timber.e(t);
                vgTechnicians.setVisibility(View.VISIBLE);
                vProgress.setVisibility(View.GONE);
                ErrorResponseHelper.handleFailure(ChooseTechnicianActivity.this, t);
            }
        });
    }

    private void loginAsTechnician(Technician technician) {
        // The chosen technician is saved before the token service and the home screen start.
        ProPrefs.putTechnician(technician);
        startService(new Intent(this, RegisterPushTokenService.class));
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing removes this screen, so back navigation from home does not return here.
        finish();
    }

    @Override
    public void onResponse(Call<List<Technician>> call, Response<List<Technician>> response) {
        vProgress.setVisibility(View.GONE);
        if (response.isSuccessful() && response.body() != null) {
            List<Technician> technicians = response.body();
            if (Util.isListEmpty(technicians)) {
                vgTechnicians.setVisibility(View.GONE);
                vgNoTechnicians.setVisibility(View.VISIBLE);
            } else {
                vgTechnicians.setVisibility(View.VISIBLE);
                vgNoTechnicians.setVisibility(View.GONE);
                // Narrows the grid for fewer than three technicians; for example, a single
                // technician gets one column.
                if (technicians.size() < COLUMNS_COUNT) {
                    GridLayoutManager layoutManager = new GridLayoutManager(this, technicians.size());
                    recyclerView.setLayoutManager(layoutManager);
                }
                techniciansAdapter.setTechnicians(technicians);
            }
        } else {
            // With no list shown, the empty message and its refresh come back.
            if (vgTechnicians.getVisibility() != View.VISIBLE) vgNoTechnicians.setVisibility(View.VISIBLE);
            ErrorResponseHelper.handleError(this, response);
        }
    }

    @Override
    public void onFailure(Call<List<Technician>> call, Throwable t) {
        vProgress.setVisibility(View.GONE);
        // Applies the same empty-state rule as the error branch of onResponse, here for network
        // failures.
        if (vgTechnicians.getVisibility() != View.VISIBLE) vgNoTechnicians.setVisibility(View.VISIBLE);
        ErrorResponseHelper.handleFailure(this, t);
    }

    public void onBackClicked(View v) {
        onBackPressed();
    }

    public void onRefreshClicked(View v) {
        // Swaps the empty message for the progress view and repeats the initial list request with
        // this activity as the callback.
        vgNoTechnicians.setVisibility(View.GONE);
        vProgress.setVisibility(View.VISIBLE);
        ServiceBuilder.getTechnicianWS().getTechnicians(false).enqueue(this);
    }
}
