/*
 * Shows the signed-in technician's name, phone, email and company, first from the copy cached in
 * ProPrefs and then from a fresh server fetch that also refreshes that cache. Tapping the data
 * opens the editing screen, and when it comes back with the agreed result code the cache is read
 * again and the same code is passed on to this screen's caller. Logging out asks for confirmation,
 * hands the push token and auth cookie to a revoke service, clears the stored session and restarts
 * at the login screen.
 */
package com.lorrenix.proapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.entities.Technician;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.prefs.ProPrefs;
import com.lorrenix.proapp.services.RevokePushTokenService;
import com.lorrenix.proapp.utils.StringUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Serves as both the request code and the result code the edit screen must return, because
     * onActivityResult reloads only when both equal 100.
     */
    private static final int RC_EDIT_PERSONAL_DATA = 100;

    private TextView tvData;
    private TextView tvEmail;
    private TextView tvCompany;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initViews();

        // Shows the cached technician at once so the screen is filled while the request runs;
        // ProPrefs must hold a technician here, since populateData dereferences it.
        populateData(ProPrefs.getTechnician());

        // The asynchronous fetch replaces what was shown above once TechnicianCallback receives a
        // usable response.
        ServiceBuilder.getTechnicianWS().getCurrentTechnician().enqueue(new TechnicianCallback());
    }

    private void initViews() {
        findViewById(R.id.vh_back_arrow).setOnClickListener(view -> onBackPressed());
        ((TextView) findViewById(R.id.vh_title)).setText(R.string.settings);

        tvData = findViewById(R.id.as_technician_data);
        tvEmail = findViewById(R.id.as_email);
        tvCompany = findViewById(R.id.as_company);
    }

    private void populateData(Technician technician) {
        // Builds the first text block from the name and the formatted phone, passing "\n" to
        // stringAppender; email and company each get their own view.
        String data = StringUtil.stringAppender("\n", null,
                technician.getName(),
                StringUtil.formatPhoneNumber(technician.getPhone()));
        tvData.setText(data);
        tvEmail.setText(technician.getEmail());
        tvCompany.setText(technician.getServicerName());
    }

    public void onTechnicianDataClicked(View v) {
        // The result comes back to onActivityResult under RC_EDIT_PERSONAL_DATA.
        Intent editPersonalDataIntent = new Intent(this, EditPersonalDataActivity.class);
        startActivityForResult(editPersonalDataIntent, RC_EDIT_PERSONAL_DATA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_EDIT_PERSONAL_DATA && resultCode == RC_EDIT_PERSONAL_DATA) {
            populateData(ProPrefs.getTechnician());
            // Passes the same code on to whoever started this screen, so it can also tell that the
            // data changed.
            setResult(RC_EDIT_PERSONAL_DATA);
        }
    }

    public void onLogOutClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.log_out);
        builder.setMessage(R.string.log_out_question);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        // Only the positive button reaches logout(); cancel just closes the dialog.
        builder.setPositiveButton(R.string.yes, (dialog, which) -> logout());
        builder.show();
    }

    private void logout() {
        // The service runs after ProPrefs.logout() has cleared them, so token and cookie go along.
        startService(new Intent(this, RevokePushTokenService.class)
                .putExtra("token", ProPrefs.getPushToken()).putExtra("cookie", ProPrefs.getAuthCookie()));

        ProPrefs.logout();

        startActivity(new Intent(this, LoginActivity.class));
        // The guard avoids setting a result and finishing again when the screen is already going
        // away.
        if (!isFinishing() && !isDestroyed()) {
            setResult(RESULT_CANCELED);
            // finishAffinity closes this screen and the activities below it in the task, so back
            // from LoginActivity cannot return to them.
            finishAffinity();
        }
    }

    private class TechnicianCallback implements Callback<Technician> {

        @Override
        public void onResponse(Call<Technician> call, Response<Technician> response) {
            tvData.setEnabled(true);

            // A true return means the helper has already dealt with the error, so the shown data
            // and the cache stay as they were.
            if (ErrorResponseHelper.handleError(SettingsActivity.this, response)) {
                return;
            }
            populateData(response.body());

            // Stored after display so that later screens and the next onCreate start from this
            // fresher copy.
            ProPrefs.putTechnician(response.body());
        }

        @Override
        public void onFailure(Call<Technician> call, Throwable t) {
            // On a network failure the cached data shown in onCreate stays on screen.
            ErrorResponseHelper.handleFailure(SettingsActivity.this, t);
        }
    }
}
