/*
 * Shows the activity_force_update layout and offers a single action: onUpdateClicked, whose View
 * parameter fits a layout click handler, calls AndroidActions.openSuperGooglePlay without
 * finishing the activity.
 */
package com.lorrenix.proapp.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrenix.proapp.R;
import com.lorrenix.proapp.helpers.AndroidActions;

public class ForceUpdateActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);
    }

    public void onUpdateClicked(View view) {
        AndroidActions.openSuperGooglePlay(this);
    }
}
