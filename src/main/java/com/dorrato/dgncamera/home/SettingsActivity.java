/*
 * Builds the settings screen, which draws edge to edge behind transparent system bars and pads its
 * root by the bar and cutout insets so content stays clear of them. It shows a fixed version
 * string and wires the privacy and agreement rows to their own screens. A bottom navigation
 * returns to the home screen and marks the settings entry as current.
 */
package com.dorrato.dgncamera.home;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.AdPageActivity;
import com.dorrato.dgncamera.activity.PrivacyActivity;
import com.dorrato.dgncamera.activity.UserAgreementActivity;

public final class SettingsActivity extends AdPageActivity {
    @Override public String adPageKey() { return "settings_activity"; }
    @Override public void onCreate(@Nullable Bundle b) {
        // Turning off decor fitting lets the layout draw under the status and navigation bars, so
        // the insets listener below has to add the padding back.
        super.onCreate(b); WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_settings); View root=findViewById(R.id.settings_root);
        // Pads the root by the union of system bars and display cutout and returns the insets
        // unconsumed, so child views can still read them.
        ViewCompat.setOnApplyWindowInsetsListener(root,(v,i)->{Insets s=i.getInsets(WindowInsetsCompat.Type.systemBars()|WindowInsetsCompat.Type.displayCutout());v.setPadding(s.left,s.top,s.right,s.bottom);return i;});
        getWindow().setStatusBarColor(Color.TRANSPARENT); getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // Light bar appearance draws dark icons over the transparent bars. requestApplyInsets
        // forces a fresh pass so the listener runs even if insets were dispatched before it was
        // set.
        WindowInsetsControllerCompat c=WindowCompat.getInsetsController(getWindow(),root); c.setAppearanceLightStatusBars(true); c.setAppearanceLightNavigationBars(true); ViewCompat.requestApplyInsets(root);
        ((TextView)findViewById(R.id.settings_version)).setText("1.0.0");
        findViewById(R.id.settings_privacy).setOnClickListener(v->startActivity(new Intent(this, PrivacyActivity.class)));
        findViewById(R.id.settings_agreement).setOnClickListener(v->startActivity(new Intent(this, UserAgreementActivity.class)));
        // CLEAR_TOP brings an existing home activity forward and drops the activities above it;
        // finish() also removes this screen.
        findViewById(R.id.settings_nav_home).setOnClickListener(v->{startActivity(new Intent(this,HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));finish();});
        findViewById(R.id.settings_nav_settings).setSelected(true);
    }
}
