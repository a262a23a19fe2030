package com.brinoza.burrow.secrets.model;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EnvironmentRepository {

    void insert(@NotNull Environment environment);

    @NotNull
    List<Environment> findByProject(@NotNull UUID projectId);

    /**
     * The lookup is scoped to one project. Null means that project has no environment by that
     * slug.
     */
    @Nullable
    Environment findBySlug(@NotNull UUID projectId, @NotNull String slug);

    void rename(@NotNull UUID id, @NotNull String name, @NotNull String slug);

    void delete(@NotNull UUID id);

    /**
     * Returns a map of projectId -> environment count for all projects.
     */
    @NotNull
    Map<UUID, Integer> countByProject();
}
