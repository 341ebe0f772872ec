/*
 * Shows a single confirmation screen with the action bar hidden; its continue button is the only
 * behaviour.
 */
package com.elneren.apps.reddit_now.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.resources.SettingsStore;

import com.elneren.apps.reddit_now.R;

public class ActivityPurchasedUpgrade extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SettingsStore.applyTheme(this, false);
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        setContentView(R.layout.activity_purchased_upgrade);
        Button b = (Button) findViewById(R.id.button_continue);
        // Pressing continue just finishes the activity and sets no result for the caller.
        b.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
