package com.dorrato.dgncamera.home;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

public final class HomeCountdownTimer
extends CountDownTimer {
    public final HomeActivity activity;
    public final TextView countdownView;

    public HomeCountdownTimer(HomeActivity homeActivity, long millisInFuture, TextView textView) {
        // Ticks every 100 ms so the shown second changes close to its boundary. For example, 2400
        // ms left shows 3 and 1000 ms shows 1.
        super(millisInFuture, 100L);
        this.activity = homeActivity;
        this.countdownView = textView;
    }

    @Override
    public final void onFinish() {
        // Countdown state is cleared and the view hidden before the shot is taken.
        HomeActivity homeActivity = this.activity;
        homeActivity.countdown = null;
        this.countdownView.setVisibility(View.GONE);
        homeActivity.performShot();
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Round up so the last partial second still shows as 1
        this.countdownView.setText(String.valueOf((millisUntilFinished + 999L) / 1000L));
    }
}
