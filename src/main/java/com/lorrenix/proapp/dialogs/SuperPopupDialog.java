/*
 * A reusable popup that shows an optional icon, title, message and up to three buttons: action,
 * secondary and an underlined link. Callers fill it through setters, where the String and Drawable
 * versions hide their view on null and the resource-id versions always show it. All three buttons
 * report through the same OnClickListener, which receives this dialog. showProgress locks the
 * dialog while work runs: it disables the action button, shows the spinner, hides the close
 * control and makes the dialog non-cancelable. setActionButton hides the spinner and makes the
 * button clickable again.
 */
package com.lorrenix.proapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrenix.proapp.R;

/**
 * The layout is inflated in the constructor, so every view field is bound before any setter can
 * run.
 */
public class SuperPopupDialog extends Dialog {
    /**
     * Secondary and link buttons reuse this single callback method, so a listener shared between
     * buttons cannot tell which one was pressed.
     */
    public interface OnClickListener {
        void onActionButtonClicked(SuperPopupDialog dialog);
    }

    protected View vClose;
    protected ImageView ivIcon;
    protected TextView tvTitle, tvMessage;
    protected ViewGroup vgCustomContainer;
    protected TextView btnAction;
    protected TextView btnSecondary;
    protected TextView btnLink;
    protected LinearLayout llContentContainer;
    protected View vProgress;

    public SuperPopupDialog(Context context) {
        super(context, R.style.DialogTheme);
        init();
    }

    /**
     * Runs from the constructor, so a subclass override executes before that subclass's own field
     * initialisers have run.
     */
    protected void init() {
        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Resizes the window when the keyboard opens, so inputs in the custom container stay
        // visible. The keep-screen-on flag holds only while this window is visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.dialog_super_popup);
        vClose = findViewById(R.id.dsp_close);
        vClose.setOnClickListener(view -> dismiss());
        ivIcon = findViewById(R.id.dsp_icon);
        tvTitle = findViewById(R.id.dsp_title);
        tvMessage = findViewById(R.id.dsp_message);
        vgCustomContainer = findViewById(R.id.dsp_custom_container);
        btnAction = findViewById(R.id.dsp_action_button);
        btnSecondary = findViewById(R.id.dsp_secondary_button);
        btnLink = findViewById(R.id.dsp_link_button);
        llContentContainer = findViewById(R.id.dsp_content_container);
        vProgress = findViewById(R.id.dsp_progress);
    }

    /**
     * Restores the close control as well, undoing what showProgress hid on an earlier use of this
     * dialog.
     */
    public void show(int icon, int title, int message, int actionTextRes, final OnClickListener listener) {
        setIcon(icon);
        setTitle(title);
        setMessage(message);
        setActionButton(actionTextRes, listener);

        vClose.setVisibility(View.VISIBLE);
        vClose.setClickable(true);

        show();
    }

    public void setIcon(int resId) {
        ivIcon.setImageResource(resId);
        ivIcon.setVisibility(View.VISIBLE);
    }

    public void setIcon(Drawable drawable) {
        if (drawable != null) {
            ivIcon.setImageDrawable(drawable);
            ivIcon.setVisibility(View.VISIBLE);
        } else {
            ivIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTitle(int titleId) {
        tvTitle.setText(titleId);
        tvTitle.setVisibility(View.VISIBLE);
    }

    public void setTitle(String title) {
        if (title != null) {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
    }

    public void setMessage(int textResId) {
        tvMessage.setText(textResId);
        tvMessage.setVisibility(View.VISIBLE);
    }

    public void setMessage(Spanned text) {
        tvMessage.setText(text);
        tvMessage.setVisibility(View.VISIBLE);
    }

    public void setMessage(String text) {
        if (text != null) {
            tvMessage.setText(text);
            tvMessage.setVisibility(View.VISIBLE);
        } else {
            tvMessage.setVisibility(View.GONE);
        }
    }

    /**
     * A null listener leaves any listener set by an earlier call on the button. The spinner is
     * hidden here, which pairs with showProgress when a request finishes.
     */
    public void setActionButton(int textResId, final OnClickListener listener) {
        btnAction.setText(textResId);
        if (listener != null)
            btnAction.setOnClickListener(view -> listener.onActionButtonClicked(this));
        btnAction.setVisibility(View.VISIBLE);
        btnAction.setClickable(true);

        vProgress.setVisibility(View.GONE);
    }

    public void setActionButton(String text, final OnClickListener listener) {
        if (text != null) {
            btnAction.setText(text);
            if (listener != null)
                btnAction.setOnClickListener(view -> listener.onActionButtonClicked(this));
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setClickable(true);

            vProgress.setVisibility(View.GONE);
        } else {
            btnAction.setVisibility(View.GONE);
        }
    }

    public void setSecondaryButton(int textResId, final OnClickListener listener) {
        btnSecondary.setText(textResId);
        if (listener != null)
            btnSecondary.setOnClickListener(view -> listener.onActionButtonClicked(this));
        btnSecondary.setVisibility(View.VISIBLE);
        btnSecondary.setClickable(true);
    }

    public void setSecondaryButton(String text, final OnClickListener listener) {
        if (text != null) {
            btnSecondary.setText(text);
            if (listener != null)
                btnSecondary.setOnClickListener(view -> listener.onActionButtonClicked(this));
            btnSecondary.setVisibility(View.VISIBLE);
            btnSecondary.setClickable(true);
        } else {
            btnSecondary.setVisibility(View.GONE);
        }
    }

    /**
     * The underline span covers the whole string, from 0 to its length, so the text looks like a
     * link without a separate style.
     */
    public void setLinkButton(int textResId, final OnClickListener listener) {
        SpannableString ss = new SpannableString(getContext().getString(textResId));
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
        btnLink.setText(ss);
        if (listener != null)
            btnLink.setOnClickListener(view -> listener.onActionButtonClicked(this));
        btnLink.setVisibility(View.VISIBLE);
        btnLink.setClickable(true);
    }

    public void setLinkButton(String text, final OnClickListener listener) {
        if (text != null) {
            SpannableString ss = new SpannableString(text);
            ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
            btnLink.setText(ss);
            if (listener != null)
                btnLink.setOnClickListener(view -> listener.onActionButtonClicked(this));
            btnLink.setVisibility(View.VISIBLE);
            btnLink.setClickable(true);
        } else {
            btnLink.setVisibility(View.GONE);
        }
    }

    /**
     * The button stays visible with the new text, but clicks are ignored. INVISIBLE keeps the
     * close control's space, so the layout does not shift. With setCancelable(false), back presses
     * and outside touches no longer dismiss the dialog.
     */
    public void showProgress(int textResId) {
        btnAction.setClickable(false);
        btnAction.setText(textResId);
        vProgress.setVisibility(View.VISIBLE);
        vClose.setVisibility(View.INVISIBLE);
        vClose.setClickable(false);
        setCancelable(false);
    }

    public void hideActionButton() {
        btnAction.setVisibility(View.GONE);
    }

    /**
     * GONE removes the close control's space. showProgress uses INVISIBLE instead.
     */
    public void hideDismissButton() {
        vClose.setVisibility(View.GONE);
    }
}
