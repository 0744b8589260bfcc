/*
 * Sends a view click to one of three activity handlers, chosen by the kind code fixed at
 * construction.
 */
package com.leaf.and.aleaf;

import android.view.View;

import androidx.activity.ComponentActivity;

public final class ActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final ComponentActivity activity;

    public ActivityClickListener(ComponentActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int kind = this.kind;
        if (kind == 0) {
            MainActivity.onStartStopClicked((MainActivity) this.activity, view);
        } else if (kind != 1) {
            FindServersActivity.handleStartClick((FindServersActivity) this.activity, view);
        } else {
            MainActivity.openSubscription((MainActivity) this.activity, view);
        }
    }
}
