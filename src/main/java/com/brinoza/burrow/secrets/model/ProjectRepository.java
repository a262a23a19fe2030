package com.brinoza.burrow.secrets.model;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProjectRepository {

    void save(@NotNull Project project);

    @NotNull
    List<Project> findAll();

    @Nullable
    Project findBySlug(@NotNull String slug);

    boolean existsBySlug(@NotNull String slug);

    void rename(@NotNull UUID id, @NotNull String newName);

    void delete(@NotNull UUID id);

    /**
     * Bulk variant that takes a list of ids, where delete takes a single id.
     */
    void deleteAll(@NotNull List<UUID> projectIds);
}
