/*
 * Kotlin Function0 that runs one SimpleVpnService step chosen by kind and returns its result: 0
 * calls startLeaf, 1 calls awaitLeafStart, and any other value calls shutdownLeaf.
 */
package com.leaf.and.aleaf;

import kotlin.jvm.functions.Function0;

public final class VpnServiceSupplier implements Function0 {
    public final int kind;
    public final SimpleVpnService service;

    public VpnServiceSupplier(SimpleVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int kind = this.kind;
        if (kind == 0) {
            return SimpleVpnService.startLeaf(this.service);
        }
        if (kind == 1) {
            return SimpleVpnService.awaitLeafStart(this.service);
        }
        return SimpleVpnService.shutdownLeaf(this.service);
    }
}
