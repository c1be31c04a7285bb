/*
 * Collects free-text notes as the decline reason. A "mandatory" flag read from the arguments
 * chooses the label and hint text. When it is set, the flag also makes an empty note keep the
 * decline button disabled; when it is not set, the watcher never reports to the listener.
 * getDeclineReason sends the note text with the reason from declineOption.
 */
package com.lorrenix.proapp.fragments.declinejobrequest;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.entities.DeclineReason;
import com.lorrenix.proapp.helpers.textwatchers.OnTextChangedWatcher;

public class NotesDjrFragment extends DeclineJobRequestFragment {

    private TextView tvNotesLabel;
    private EditText etNotes;
    /**
     * This stays false unless the arguments hold "mandatory" set to true.
     */
    private boolean mandatory;

    @Override
    protected void initViews(View view) {
        tvNotesLabel = view.findViewById(R.id.fn_djr_tv_notes_label);
        etNotes = view.findViewById(R.id.fn_djr_et_notes);

        etNotes.addTextChangedListener((OnTextChangedWatcher) (s, start, before, count) -> {
            // mandatory is assigned in onCreateViewFinished, after this watcher is attached. The
            // check runs on each text change, so it sees the final value.
            if(mandatory) {
                // Enable decline button
                listener.onDeclineReasonAvailable(s.length() > 0);
            }
        });
    }

    @Override
    public DeclineReason getDeclineReason() {
        // The text is sent as it stands, which may be empty when notes are optional.
        return new DeclineReason(declineOption.getReason(), etNotes.getText().toString());
    }

    @Override
    protected void onCreateViewFinished() {
        // super runs first so that declineOption is read from the arguments before this page's
        // setup.
        super.onCreateViewFinished();

        if(getArguments() != null) {
            mandatory = getArguments().getBoolean("mandatory", false);
        }
        // The same flag chooses both the label and the hint, so the two always agree on whether
        // notes are required.
        tvNotesLabel.setText(mandatory ? R.string.decline_enter_notes : R.string.decline_enter_notes_optional);
        etNotes.setHint(mandatory ? R.string.decline_notes_hint_mandatory : R.string.decline_notes_hint_optional);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_djr_notes;
    }
}
