/*
 * Lets the user edit the name and phone stored in ProPrefs and send them to the server in one
 * update call. Both fields have watchers that rerun updateSaveButton on every change, so the save
 * button is enabled only while the name is non-empty and the phone passes StringUtil.isValidPhone.
 * Saving swaps the button for a progress view and enqueues the request with the activity itself as
 * the Retrofit callback. On success the returned technician replaces the stored one,
 * RESULT_CODE_REFRESH is set and the screen finishes; on an error or failure the button comes
 * back. A keyboard visibility listener restyles the button while the keyboard is open.
 */
package com.lorrenix.proapp.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.constants.Codes;
import com.lorrenix.proapp.entities.Technician;
import com.lorrenix.proapp.entities.requests.UpdateTechnicianRequest;
import com.lorrenix.proapp.helpers.SuperToast;
import com.lorrenix.proapp.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.proapp.helpers.textwatchers.PhoneTextWatcher;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.prefs.ProPrefs;
import com.lorrenix.proapp.utils.ResourcesUtil;
import com.lorrenix.proapp.utils.StringUtil;
import com.lorrenix.proapp.utils.Util;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditPersonalDataActivity extends AppCompatActivity implements
        KeyboardVisibilityEventListener,
        Callback<Technician> {

    protected View btnSave;
    protected View vProgress;
    private EditText etName;
    private EditText etPhone;
    /**
     * Pixel value of R.dimen.default_margin, put back on the button's left, right and bottom
     * margins when the keyboard closes.
     */
    private int defaultMargin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_personal_data);

        initViews();
        // Must follow initViews: setText fires both watchers, and they call updateSaveButton,
        // which needs etName, etPhone and btnSave already assigned. This call also sets the
        // button's first enabled state.
        populateFields();

        defaultMargin = ResourcesUtil.getDimensionPixelSize(this, R.dimen.default_margin);
        // Registered after defaultMargin is read, because onVisibilityChanged writes it back into
        // the layout params.
        KeyboardVisibilityEvent.setEventListener(this, this);
    }

    private void initViews() {
        findViewById(R.id.vh_back_arrow).setOnClickListener((v) -> onBackPressed());

        ((TextView)findViewById(R.id.vh_title)).setText(R.string.edit_personal_details);

        etName = findViewById(R.id.aepd_name);
        etName.addTextChangedListener(new EmptyTextWatcher());

        etPhone = findViewById(R.id.aepd_phone);
        // The watcher is built with the field it watches and is not kept in a field here. Its
        // onTextChanged also refreshes the save button.
        new PhoneTextWatcherImpl(etPhone);

        // The keyboard's Done key on the phone field starts the same save as the button, only
        // while the button is enabled. btnSave is read when the action fires, after initViews has
        // assigned it.
        etPhone.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (btnSave.isEnabled()) onSaveClicked(btnSave);
                return true;
            }
            return false;
        });

        btnSave = findViewById(R.id.aepd_btn_save);
        vProgress = findViewById(R.id.aepd_progress);
    }

    protected void populateFields() {
        Technician technician = ProPrefs.getTechnician();
        etName.setText(technician.getName());
        etPhone.setText(technician.getPhone());
    }

    @Override
    public void onVisibilityChanged(boolean isOpen) {
        // Open keyboard: zero margins and the flat selector_dark background. Closed: defaultMargin
        // on three sides and the rounded background. requestLayout is needed because editing
        // LayoutParams in place does not trigger a new layout pass.
        if(isOpen){
            ((FrameLayout.LayoutParams) btnSave.getLayoutParams()).leftMargin = 0;
            ((FrameLayout.LayoutParams) btnSave.getLayoutParams()).rightMargin = 0;
            ((FrameLayout.LayoutParams) btnSave.getLayoutParams()).bottomMargin = 0;
            btnSave.requestLayout();
            btnSave.setBackgroundResource(R.drawable.selector_dark);
        } else {
            ((FrameLayout.LayoutParams) btnSave.getLayoutParams()).leftMargin = defaultMargin;
            ((FrameLayout.LayoutParams) btnSave.getLayoutParams()).rightMargin = defaultMargin;
            ((FrameLayout.LayoutParams) btnSave.getLayoutParams()).bottomMargin = defaultMargin;
            btnSave.requestLayout();
            btnSave.setBackgroundResource(R.drawable.selector_rounded_dark);
        }
    }

    protected void updateSaveButton() {
        // Both checks must pass. A one-letter name with a phone that isValidPhone rejects leaves
        // the button disabled, and so does an empty name with a valid phone.
        boolean enabled = etName.getText().length() > 0 && StringUtil.isValidPhone(etPhone.getText().toString());
        btnSave.setEnabled(enabled);
    }

    public void onSaveClicked(View v) {
        Util.closeSoftKeyboard(this);
        // The button stays hidden behind the progress view until onResponse or onFailure shows it
        // again.
        btnSave.setVisibility(View.GONE);
        vProgress.setVisibility(View.VISIBLE);
        UpdateTechnicianRequest request = new UpdateTechnicianRequest();
        request.setName(etName.getText().toString());
        // The name is sent exactly as typed; the phone is sent in the form
        // StringUtil.normalizePhoneNumber produces from the typed text.
        request.setPhone(StringUtil.normalizePhoneNumber(etPhone.getText().toString()));
        Call<Technician> call = ServiceBuilder.getTechnicianWS().updateTechnician(request);
        call.enqueue(this);
    }

    @Override
    public void onResponse(@NonNull Call<Technician> call,
                           @NonNull Response<Technician> response) {
        vProgress.setVisibility(View.GONE);
        // When handleError returns true it has dealt with the error response, and the button is
        // shown again so the user can retry. Otherwise the body is treated as the updated
        // technician.
        if(ErrorResponseHelper.handleError(this, response)) {
            btnSave.setVisibility(View.VISIBLE);
            return;
        }
        onSuccess(response.body());
    }

    private void onSuccess(Technician technician) {
        SuperToast.show(this, R.string.success_profile_updated, R.style.ToastSuccess);
        // The server's returned technician is stored, not the typed values, so ProPrefs holds what
        // the server accepted.
        ProPrefs.putTechnician(technician);
        setResult(Codes.RESULT_CODE_REFRESH);
        finish();
    }

    @Override
    public void onFailure(@NonNull Call<Technician> call, @NonNull Throwable t) {
        // Retrofit calls this when no HTTP response arrived, for example on a network error. The
        // button is restored here just as in the error branch of onResponse.
        btnSave.setVisibility(View.VISIBLE);
        vProgress.setVisibility(View.GONE);
        ErrorResponseHelper.handleFailure(this, t);
    }

    /**
     * Used for the name field. Each text change re-evaluates the save button; only onTextChanged
     * is supplied here.
     */
    protected class EmptyTextWatcher implements OnTextChangedWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSaveButton();
        }
    }

    private class PhoneTextWatcherImpl extends PhoneTextWatcher {
        public PhoneTextWatcherImpl(@NonNull EditText editText) { super(editText); }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The superclass handling runs first, then the button is re-evaluated.
            super.onTextChanged(s, start, before, count);
            updateSaveButton();
        }
    }
}
