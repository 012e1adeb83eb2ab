/*
 * Shows the invitation screen: its button builds a plain-text share message from two strings and
 * the signed-in user's login and hands it to the system chooser, and both the home arrow and back
 * close the screen with a slide.
 */
package com.zalnonor.fyeo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.zalnonor.fyeo.R;
import com.zalnonor.fyeo.SingletonData;

/**
 * Invitation d'amis Facebook : le partage passe par le selecteur d'applications.
 */
public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.sendRequestButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                // The text is envoiNotifFB, a space, the login, a newline, then
                // messageInvitationLien; it needs a UserInfo already stored in SingletonData.
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.envoiNotifFB) + " " + SingletonData.getInstance().getUserInfo().getLogin() + "\n" + getString(R.string.messageInvitationLien));
                startActivity(Intent.createChooser(i, getString(R.string.titreFB)));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home goes through onBackPressed, so both exits use the same left_in/right_out
            // transition.
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
