/*
 * Stores projects: insert, list all, find or test by slug, rename or delete by UUID, and save an
 * ordering. findBySlug returns null when no project carries that slug.
 */
package com.brinoza.burrow.secrets.model;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProjectRepository {

    void insert(@NotNull Project project);

    @NotNull
    List<Project> findAll();

    @Nullable
    Project findBySlug(@NotNull String slug);

    boolean existsBySlug(@NotNull String slug);

    void rename(@NotNull UUID id, @NotNull String newName);

    /**
     * Saves the project order: each id's list index becomes its position.
     */
    void saveOrder(@NotNull List<UUID> projectIds);

    void delete(@NotNull UUID id);
}
