/*
 * Runnable that performs one of three activity UI steps, selected by kind.
 * FindServersActivity.stop posts kind 2 through runOnUiThread to reset its button label to
 * "Start".
 */
package com.leaf.and.aleaf;

import androidx.activity.ComponentActivity;

public final class ActivityTask implements Runnable {
    public final int kind;
    public final ComponentActivity activity;

    public ActivityTask(ComponentActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        if (kind == 0) {
            CustomConfigsActivity$onOptionsItemSelected$1$2.reloadConfigs((CustomConfigsActivity) this.activity);
        } else if (kind != 1) {
            FindServersActivity.setStartLabel((FindServersActivity) this.activity);
        } else {
            CustomConfigsActivity.notifyAdapter((CustomConfigsActivity) this.activity);
        }
    }
}
