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

    /** The note at this offset, newest first (null past the end). */
    @Nullable
    BurrowNote findAtOffset(long offset);

    long count();

    boolean updateContent(@NotNull UUID id, @NotNull String content, long updatedAt);

    boolean deleteById(@NotNull UUID id);
}
