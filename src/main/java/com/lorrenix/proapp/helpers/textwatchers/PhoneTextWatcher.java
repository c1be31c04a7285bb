/*
 * Formats phone numbers as they are typed into the EditText it attaches itself to. It trims the
 * digits to the configured maximum and puts the cursor at the end.
 */
package com.lorrenix.proapp.helpers.textwatchers;

import android.text.TextUtils;
import android.widget.EditText;

import com.lorrenix.proapp.constants.SuperConfig;
import com.lorrenix.proapp.utils.StringUtil;

public class PhoneTextWatcher implements OnTextChangedWatcher {

    private EditText editText;

    /**
     * Set just before its own formatted setText, so the callback this triggers is passed over once
     * instead of being formatted again.
     */
    private boolean skip;

    public PhoneTextWatcher(final EditText editText) {
        this.editText = editText;
        editText.addTextChangedListener(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (skip) {
            skip = false;
        } else {
            String rawPhone = StringUtil.normalizePhoneNumber(s.toString());
            if (rawPhone.length() > SuperConfig.PHONE_NUMBER_MAX_DIGITS) {
                // This setText re-enters onTextChanged with skip unset, so the shortened digits
                // get formatted on that pass.
                editText.setText(rawPhone.subSequence(0, SuperConfig.PHONE_NUMBER_MAX_DIGITS));
                return;
            }

            String formattedPhone = StringUtil.formatPhoneNumber(s.toString());
            if (!TextUtils.isEmpty(formattedPhone)) {
                skip = true;
                editText.setText(formattedPhone);
                editText.setSelection(editText.length());
            }
        }
    }

}
