/*
 * Keyed storage of LockoutInfo records: save, find by key (null when absent), remove one, list
 * all, or clear.
 */
package com.brinoza.ratelimit;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LockoutStore {
    void save(@NotNull LockoutInfo lockout);

    @Nullable
    LockoutInfo find(@NotNull String key);

    void remove(@NotNull String key);

    @NotNull
    List<LockoutInfo> findAll();

    void clear();
}
