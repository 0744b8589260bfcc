/*
 * Dialog click listener that holds an EditText and a CustomConfigsActivity. On each click it
 * builds a new CustomConfigsActivity.ConfigSaveClickListener from the two and forwards the dialog
 * and button index to it.
 */
package com.leaf.and.aleaf;

import android.content.DialogInterface;
import android.widget.EditText;

public final class ConfigSaveClickListener implements DialogInterface.OnClickListener {
    public final CustomConfigsActivity activity;
    public final EditText editText;

    public ConfigSaveClickListener(EditText editText, CustomConfigsActivity customConfigsActivity) {
        this.editText = editText;
        this.activity = customConfigsActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The which value passes through unchanged, so the delegate decides what each button does.
        new CustomConfigsActivity.ConfigSaveClickListener(editText, activity).onClick(dialogInterface, which);
    }
}
