package com.leaf.and.aleaf;

import result.LaunchResult;
import result.ResultCallback;

/**
 * Kind 0 expects a Boolean notification permission result; any other value expects a LaunchResult
 * from the VPN prepare step.
 */
public final class MainResultCallback implements ResultCallback {
    public final int kind;
    public final MainActivity activity;

    public MainResultCallback(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // result.ResultCallback
    public final void onResult(Object obj) {
        int kind = this.kind;
        if (kind == 0) {
            MainActivity.onNotificationPermissionResult(this.activity, (Boolean) obj);
        } else {
            MainActivity.onVpnPrepareResult(this.activity, (LaunchResult) obj);
        }
    }
}
