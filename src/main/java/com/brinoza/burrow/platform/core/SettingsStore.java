/*
 * Reads and saves the BurrowSettings; getSettings is declared never to return null.
 */
package com.brinoza.burrow.platform.core;

import org.jetbrains.annotations.NotNull;

public interface SettingsStore {
    @NotNull
    BurrowSettings getSettings();

    void saveSettings(@NotNull BurrowSettings settings);
}
