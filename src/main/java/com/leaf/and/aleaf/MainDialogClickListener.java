/*
 * Forwards a dialog button click, with the dialog and button index, to one of three MainActivity
 * handlers chosen by kind. Kind 0 goes to the new version dialog, 1 to the scan error dialog, and
 * any other value to the start error dialog.
 */
package com.leaf.and.aleaf;

import android.content.DialogInterface;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainDialogClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int kind = this.kind;
        if (kind == 0) {
            MainActivity.onNewVersionDialogClick(this.activity, dialogInterface, which);
        } else if (kind != 1) {
            MainActivity$broadcastReceiver$1.onStartErrorDialogClick(this.activity, dialogInterface, which);
        } else {
            MainActivity.onScanErrorDialogClick(this.activity, dialogInterface, which);
        }
    }
}
