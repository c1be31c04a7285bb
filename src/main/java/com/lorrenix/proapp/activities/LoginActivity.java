/*
 * Runs the sign-in screen: it checks the email and password locally, sends a login request through
 * Retrofit, and uses this activity as the callback. On success it saves the returned Servicer,
 * starts RegisterPushTokenService, opens HomeActivity and closes itself. On failure it shows an
 * error and brings the login button back. The progress bar and the login button swap visibility
 * for the whole time a request is pending. Keyboard visibility events restyle the login button and
 * show or hide a spacer so the button stays reachable. The passwordVisible flag is shared by the
 * reveal toggle and the password text watcher so the eye icon always matches the current mode.
 */
package com.lorrenix.proapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.constants.SuperConfig;
import com.lorrenix.proapp.entities.Servicer;
import com.lorrenix.proapp.entities.requests.LoginRequest;
import com.lorrenix.proapp.helpers.AndroidActions;
import com.lorrenix.proapp.helpers.DrawableClickListener;
import com.lorrenix.proapp.helpers.SimpleTransformationMethod;
import com.lorrenix.proapp.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.NoInternetException;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.prefs.ProPrefs;
import com.lorrenix.proapp.services.RegisterPushTokenService;
import com.lorrenix.proapp.utils.ResourcesUtil;
import com.lorrenix.proapp.utils.Util;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class LoginActivity extends AppCompatActivity implements Callback<Servicer> {

    /**
     * Share of the screen height used as the logo's top margin; on a 2000 px tall screen the
     * margin is 360 px.
     */
    private static final float TOP_OFFSET_PERCENTS = 0.18f;

    private View vSpacer;
    private ProgressBar progressBar;
    private TextView tvErrorMessage;
    private View btnLogin;
    private EditText etEmail;
    private EditText etPassword;
    private TextView btnLoginProblem;
    private ScrollView scrollView;
    /**
     * Side margin given back to the login button when the keyboard closes.
     */
    private int sideMargin;
    /**
     * Starts false, so the password is masked at first; togglePassword flips it and
     * PasswordTextWatcher reads it to pick the icon.
     */
    private boolean passwordVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        sideMargin = ResourcesUtil.getDimensionPixelSize(this, R.dimen.al_side_margin);
        initViews();
        // Registered after initViews because the callback uses btnLogin, vSpacer and
        // btnLoginProblem, which would still be null before then.
        KeyboardVisibilityEvent.setEventListener(this, this::onKeyboardToggleEvent);
    }

    private void initViews() {
        scrollView = findViewById(R.id.al_main_container);
        scrollView.requestFocus();

        addTopMargin();
        setupEmailField();
        setupPasswordField();
        btnLogin = findViewById(R.id.al_btn_login);
        btnLogin.setOnClickListener((v) -> onLoginClicked());
        progressBar = findViewById(R.id.al_progress);
        tvErrorMessage = findViewById(R.id.al_error_message);
        vSpacer = findViewById(R.id.al_spacer);
        btnLoginProblem = findViewById(R.id.al_login_problem);
        btnLoginProblem.setOnClickListener(v -> onLoginProblemClicked());
    }

    private void addTopMargin() {
        // Truncated to whole pixels; for example 1280 px times 0.18 is 230.4, which becomes 230.
        int marginPx = (int) (Util.getScreenHeight(getApplicationContext()) * TOP_OFFSET_PERCENTS);
        LinearLayout.LayoutParams logoLayoutParams = (LinearLayout.LayoutParams) findViewById(R.id.al_logo).getLayoutParams();
        // The params object is changed in place without requestLayout; this works because it runs
        // from onCreate, before the first layout pass.
        logoLayoutParams.topMargin = marginPx;
    }

    private void setupEmailField() {
        etEmail = findViewById(R.id.al_et_email);
        // Any edit hides the error from the last attempt, so a stale message never sits next to
        // new input.
        etEmail.addTextChangedListener((OnTextChangedWatcher) (charSequence, i, i1, i2) ->
                tvErrorMessage.setVisibility(View.GONE));
    }

    private void setupPasswordField() {
        etPassword = findViewById(R.id.al_et_password);
        etPassword.addTextChangedListener(new PasswordTextWatcher());
        // The touch listener watches for taps on the right-hand drawable, which is the show/hide
        // eye icon.
        etPassword.setOnTouchListener(new ShowPasswordClickListener());
        // The keyboard Done action submits the form the same way the button does; returning true
        // consumes the action, and returning false lets other actions behave as usual.
        etPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onLoginClicked();
                return true;
            }
            return false;
        });
    }

    private void togglePassword() {
        passwordVisible = !passwordVisible;
        int iconId = passwordVisible ? R.drawable.ic_hide_password : R.drawable.ic_show_password;
        etPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconId, 0);
        // SimpleTransformationMethod is used for the visible state and
        // PasswordTransformationMethod for the masked state.
        etPassword.setTransformationMethod(passwordVisible ? new SimpleTransformationMethod()
                : new PasswordTransformationMethod());
        // Puts the cursor back at the end of the text after the transformation has been swapped.
        etPassword.setSelection(etPassword.length());
    }

    /**
     * Connects taps on the eye icon to togglePassword.
     */
    private class ShowPasswordClickListener extends DrawableClickListener {

        public ShowPasswordClickListener() {
            // index of the right-hand compound drawable
            super(DRAWABLE_RIGHT);
        }

        @Override
        public void onDrawableClick() {
            togglePassword();
        }
    }

    /**
     * Hides the error on each change and shows the eye icon only while the field has text, so an
     * empty field has no toggle.
     */
    private class PasswordTextWatcher implements OnTextChangedWatcher {

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            tvErrorMessage.setVisibility(View.GONE);
            if (TextUtils.isEmpty(etPassword.getText())) {
                etPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                return;
            }
            // Picks the same icon togglePassword would, based on the shared flag.
            int iconId = passwordVisible ? R.drawable.ic_hide_password : R.drawable.ic_show_password;
            etPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconId, 0);
        }
    }

    /**
     * While the keyboard is open, the login button loses its side margins and takes a flat white
     * background, and the help link is hidden. When the keyboard closes, the rounded, inset style
     * comes back.
     */
    private void onKeyboardToggleEvent(boolean isOpen) {
        if (isOpen) {
            btnLoginProblem.setVisibility(View.GONE);

            // show the spacer, then scroll to make the button visible above the keyboard
            scrollView.post(() -> {
                vSpacer.setVisibility(View.VISIBLE);
                scrollView.smoothScrollTo(0, scrollView.getHeight());
            });

            ((FrameLayout.LayoutParams) btnLogin.getLayoutParams()).leftMargin = 0;
            ((FrameLayout.LayoutParams) btnLogin.getLayoutParams()).rightMargin = 0;
            btnLogin.setBackgroundResource(R.drawable.selector_white);
            return;
        }
        btnLoginProblem.setVisibility(View.VISIBLE);
        ((FrameLayout.LayoutParams) btnLogin.getLayoutParams()).leftMargin = sideMargin;
        ((FrameLayout.LayoutParams) btnLogin.getLayoutParams()).rightMargin = sideMargin;
        btnLogin.setBackgroundResource(R.drawable.selector_rounded_light);
        // On close the spacer is hidden right away rather than posted.
        vSpacer.setVisibility(View.GONE);
    }

    private void onLoginClicked() {
        // Closing the keyboard here also sets off onKeyboardToggleEvent, which restores the
        // button's closed-keyboard styling.
        Util.closeSoftKeyboard(this);
        progressBar.setVisibility(View.VISIBLE);
        btnLogin.setVisibility(View.GONE);

        // Failed validation undoes the progress state at once; validateData has already shown the
        // message.
        if (!validateData()) {
            progressBar.setVisibility(View.GONE);
            btnLogin.setVisibility(View.VISIBLE);
            return;
        }

        LoginRequest loginRequest = new LoginRequest(etEmail.getText().toString(),
                etPassword.getText().toString());
        Call<Servicer> call = ServiceBuilder.getTechnicianWS().login(loginRequest);
        // Asynchronous; the UI stays in the progress state until onResponse or onFailure restores
        // it or leaves the screen.
        call.enqueue(this);
    }

    /**
     * Checks run in a fixed order and stop at the first failure. An empty email reports an empty
     * email, "abc" reports an invalid email, and a valid email with an empty password reports an
     * empty password.
     */
    private boolean validateData() {
        String email = etEmail.getText().toString();
        if (TextUtils.isEmpty(email)) {
            tvErrorMessage.setText(R.string.error_email_empty);
            tvErrorMessage.setVisibility(View.VISIBLE);
            return false;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            tvErrorMessage.setText(R.string.error_email_not_valid);
            tvErrorMessage.setVisibility(View.VISIBLE);
            return false;
        }
        if (TextUtils.isEmpty(etPassword.getText())) {
            tvErrorMessage.setText(R.string.error_password_empty);
            tvErrorMessage.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    private void onLoginProblemClicked() {
        // Dials the support number configured in SuperConfig.
        AndroidActions.dialNumber(this, SuperConfig.LOGIN_PROBLEM_PHONE);
    }

    @Override
    public void onResponse(Call<Servicer> call, Response<Servicer> response) {
        // Success needs both an HTTP 2xx status and a non-null body; a 2xx with an empty body is
        // handled as a failure.
        if (response.isSuccessful() && response.body() != null) {
            ProPrefs.putServicer(response.body());
            // Started only after the servicer has been saved.
            startService(new Intent(this, RegisterPushTokenService.class));
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            // Finishing removes the login screen from the back stack, so Back from HomeActivity
            // does not return here.
            finish();
        } else {
            // When the server sent an error body, its parsed message is shown; otherwise a generic
            // wrong-credentials message appears.
            if (response.errorBody() != null) {
                tvErrorMessage.setText(ErrorResponseHelper.parseErrorBody(response)
                        .getUiErrorMessage(getApplicationContext()));
            } else {
                tvErrorMessage.setText(R.string.error_wrong_email_password);
            }
            tvErrorMessage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            btnLogin.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFailure(Call<Servicer> call, Throwable t) {
        Timber.d(t);
        // A NoInternetException gets its own message; every other throwable gets the general
        // error.
        if (t instanceof NoInternetException) {
            tvErrorMessage.setText(R.string.error_no_internet);
        } else {
            tvErrorMessage.setText(R.string.error_general);
        }
        tvErrorMessage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        btnLogin.setVisibility(View.VISIBLE);
    }
}
