/*
 * Lets the user pick a cancellation reason for a dispatch, add an optional description and send a
 * cancellation request over the network. The spinner's first entry is a placeholder that counts as
 * no selection, so the description card shows only once a real reason is picked. Sending hides the
 * button behind a progress view until the Retrofit callback either restores the button on error or
 * returns the created request as the activity result.
 */
package com.lorrenix.proapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.adapters.SpinnerAdapter;
import com.lorrenix.proapp.entities.CancellationReason;
import com.lorrenix.proapp.entities.CancellationRequest;
import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.requests.CancellationRequestForm;
import com.lorrenix.proapp.helpers.SimpleOnItemSelectedListener;
import com.lorrenix.proapp.helpers.SuperToast;
import com.lorrenix.proapp.network.ErrorResponseHelper;
import com.lorrenix.proapp.network.ServiceBuilder;

import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RequestJobCancellationActivity extends AppCompatActivity implements SimpleOnItemSelectedListener,
        Callback<CancellationRequest>
{

    private SpinnerAdapter<CancellationReason> adapter;
    private Spinner spinner;
    private ViewGroup vgDescription;
    private EditText etDescription;

    private View btnSend, vProgress;
    private Dispatch dispatch;

    /**
     * Placeholder entry shown first in the spinner; getSelectedOption maps it to null.
     */
    private final CancellationReason selectOption = CancellationReason.UNKNOWN;

    public static final void start(Fragment fragment, int requestCode, Dispatch dispatch)
    {
        Intent intent = new Intent(fragment.getContext(), RequestJobCancellationActivity.class);
        intent.putExtra("dispatch", dispatch);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_job_cancelation);
        initViews();
        // The dispatch is read after initViews; it is needed only when sending.
        dispatch = (Dispatch) getIntent().getSerializableExtra("dispatch");
    }

    private void initViews()
    {
        setupHeader();
        setupSpinner();
        vgDescription = findViewById(R.id.arjc_description_card_view);
        etDescription = findViewById(R.id.arjc_edit_text_description);
        btnSend = findViewById(R.id.arjc_send_button);
        vProgress = findViewById(R.id.arjc_send_progress);
    }

    private void setupHeader()
    {
        findViewById(R.id.vh_back_arrow).setOnClickListener(v -> onBackPressed());
        ((TextView) findViewById(R.id.vh_title)).setText(R.string.request_job_cancellation);
    }

    private void setupSpinner()
    {
        spinner = findViewById(R.id.arjc_spinner);
        adapter = new SpinnerAdapter<>(this);
        spinner.setAdapter(adapter);

        // The list order fixes the positions: 0 is the placeholder, 1 is OLDER_THAN_60_DAYS and 2
        // is OTHER.
        adapter.addAll(Arrays.asList(selectOption, CancellationReason.OLDER_THAN_60_DAYS, CancellationReason.OTHER));
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        CancellationReason selectedOption = getSelectedOption();
        vgDescription.setVisibility((selectedOption != null) ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null when the position is outside the adapter, for example -1 with no selection, or
     * when the placeholder is selected; otherwise it returns the chosen reason.
     */
    public CancellationReason getSelectedOption()
    {
        if (spinner.getSelectedItemPosition() >= 0 && spinner.getSelectedItemPosition() < adapter.getCount())
        {
            CancellationReason cancellationReason = adapter.getItem(spinner.getSelectedItemPosition());
            return (selectOption.equals(cancellationReason)) ? null : cancellationReason;
        }
        return null;
    }

    public void onSendClicked(View v)
    {
        if (getSelectedOption() == null)
        {
            SuperToast.show(RequestJobCancellationActivity.this,
                    R.string.arjc_please_select, R.style.ToastError);
            return;
        }

        // The button is hidden while the call runs, so it cannot be tapped again until a response
        // or failure restores it.
        vProgress.setVisibility(View.VISIBLE);
        btnSend.setVisibility(View.GONE);

        // An empty description is sent as null, not as an empty string.
        String description = etDescription.getText().length() > 0 ? etDescription.getText().toString() : null;

        ServiceBuilder.getCancellationRequestWS().createCancellationRequest(
                new CancellationRequestForm(dispatch, getSelectedOption(), description)
        ).enqueue(this);
    }

    @Override
    public void onResponse(Call<CancellationRequest> call, Response<CancellationRequest> response)
    {
        // handleError returns true when the response was treated as an error; the form then
        // becomes usable again for a retry.
        if (ErrorResponseHelper.handleError(RequestJobCancellationActivity.this, response))
        {
            vProgress.setVisibility(View.GONE);
            btnSend.setVisibility(View.VISIBLE);
        }
        else
        {
            Intent intent = new Intent();
            // Passes the created request back to the launching fragment with RESULT_OK.
            intent.putExtra("cancellation_request", response.body());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onFailure(Call<CancellationRequest> call, Throwable t)
    {
        ErrorResponseHelper.handleFailure(RequestJobCancellationActivity.this, t);
        vProgress.setVisibility(View.GONE);
        btnSend.setVisibility(View.VISIBLE);
    }
}
