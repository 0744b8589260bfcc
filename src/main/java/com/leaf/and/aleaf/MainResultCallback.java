package com.leaf.and.aleaf;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * Kind 0 expects a Boolean notification permission result; any other value expects an
 * ActivityResult from the VPN prepare step.
 */
public final class MainResultCallback implements ActivityResultCallback {
    public final int kind;
    public final MainActivity activity;

    public MainResultCallback(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        int kind = this.kind;
        if (kind == 0) {
            MainActivity.onNotificationPermissionResult(this.activity, (Boolean) obj);
        } else {
            MainActivity.onVpnPrepareResult(this.activity, (ActivityResult) obj);
        }
    }
}
