package com.brinoza.burrow.platform.network;

import org.jetbrains.annotations.Nullable;

/**
 * Host policy: while enabled, only hosts accepted by [LocalAddressResolver] are allowed. The flag is volatile and
 * can be updated concurrently via [enabled].
 */
public final class LocalNetworkPolicy {
    private volatile boolean enabled;

    public LocalNetworkPolicy(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isAllowed(@Nullable String host) {
        // When disabled every host passes, including null. When enabled the resolver alone
        // decides, and null is handed to it as is.
        if (!enabled) return true;
        return LocalAddressResolver.INSTANCE.isLocalAddress(host);
    }
}
