package com.dorrato.dgncamera.home;

import android.os.Bundle;

import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.AdPageActivity;

import welvevan.AdStrategyParser;

/**
 * Help page of the "my" menu: how the shooting modes, works and tools are used.
 */
public final class HelpActivity extends AdPageActivity {
    @Override public String adPageKey() { return AdStrategyParser.toPageKey(HelpActivity.class.getName()); }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViewById(R.id.help_back).setOnClickListener(v -> finish());
    }
}
