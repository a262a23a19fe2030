package com.brinoza.burrow.note.model;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Repository for the model. */
public interface NoteStore {
    /**
     * Nothing is returned, so callers cannot tell from this call whether a note already existed.
     */
    void save(@NotNull BurrowNote note);

    /** Find by timestamp (null if not found). */
    @Nullable
    BurrowNote findByTimestamp(long pageTimestamp);

    long count();

    boolean update(@NotNull UUID id, @NotNull String contentEncrypted, long updatedAt);

    boolean delete(@NotNull UUID id);
}
