/*
 * Kotlin Function0 that runs one activity job picked by kind and returns its result.
 * FindServersActivity.start wraps kind 0 (server tests) and kind 1 (progress polling) in
 * FunctionThread instances that it starts.
 */
package com.leaf.and.aleaf;

import androidx.activity.ComponentActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ActivityValueSupplier implements Function0 {
    public final int kind;
    public final ComponentActivity activity;

    public ActivityValueSupplier(ComponentActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int kind = this.kind;
        if (kind == 0) {
            return FindServersActivity.runTests((FindServersActivity) this.activity);
        }
        if (kind != 1) {
            // Other kinds load the selected config and return Unit, which fills Function0's Object
            // result.
            CustomConfigsActivity.Companion.loadSelectedConfig((CustomConfigsActivity) this.activity);
            return Unit.INSTANCE;
        }
        return FindServersActivity.pollProgress((FindServersActivity) this.activity);
    }
}
