/*
 * Runnable that picks one MainActivity UI step by kind: 0 hides the config update message, and any
 * other value shows the new version dialog.
 */
package com.leaf.and.aleaf;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.kind == 0) {
            MainActivity.hideConfigUpdateMsg(this.activity);
        } else {
            MainActivity.showNewVersionDialog(this.activity);
        }
    }
}
