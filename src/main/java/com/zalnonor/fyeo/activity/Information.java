/*
 * Shows a static information page with an up arrow; home and back both finish it with the
 * down_in/down_out transition.
 */
package com.zalnonor.fyeo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.zalnonor.fyeo.R;

/**
 * Ecran d'information, ouvert depuis le logo de la barre d'action.
 */
public class Information extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routing home through onBackPressed keeps one exit path and one animation.
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.down_in, R.anim.down_out);
    }
}
