package com.brinoza.burrow.secrets.model;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persistence interface for secrets, per-environment values and version history.
 */
public interface SecretRepository {

    /**
     * Find a secret by name within a project.
     */
    @Nullable
    Secret findByName(@NotNull UUID projectId, @NotNull String name);

    /**
     * Persist a single secret unless the project already has one by that name.
     *
     * @return The saved secret, or the one already stored under that name.
     */
    @NotNull
    Secret.SingleSecret insertOrGet(@NotNull Secret.SingleSecret secret);

    /**
     * Insert a structured secret with its fields; false when the name is already taken.
     */
    boolean insertIfAbsent(@NotNull Secret.StructuredSecret secret);

    /**
     * Save the order of the secrets in an environment: each id's list index becomes its position.
     */
    void saveOrder(@NotNull UUID environmentId, @NotNull List<UUID> secretIds);

    /**
     * List fields for a structured secret.
     */
    @NotNull
    List<StructuredField> listFields(@NotNull UUID secretId);

    /**
     * Get the value at the current version for a secret in an environment; a non-null [fieldName] selects a
     * specific field.
     */
    @Nullable
    SecretValue findLatest(@NotNull UUID secretId, @NotNull UUID environmentId, @Nullable String fieldName /* = null */);

    /**
     * Get the value at a specific version for a secret in an environment.
     */
    @Nullable
    SecretValue findVersion(@NotNull UUID secretId, @NotNull UUID environmentId, int version, @Nullable String fieldName /* = null */);

    /**
     * All version metadata for a secret in an environment; a non-null [fieldName] narrows to metas of that one field.
     */
    @NotNull
    List<SecretVersionMeta> listVersions(@NotNull UUID secretId, @NotNull UUID environmentId, @Nullable String fieldName /* = null */);

    /**
     * Get the current value of each field of a structured secret in an environment, keyed by field name.
     */
    @NotNull
    Map<String, SecretValue> findValues(@NotNull UUID secretId, @NotNull UUID environmentId);

    /**
     * Save a secret value.
     */
    void insertValue(@NotNull SecretValue value);

    /**
     * Get summaries of the secrets in a project for an environment.
     */
    @NotNull
    List<SecretSummary> summaries(@NotNull UUID projectId, @NotNull UUID environmentId);

    /**
     * Delete every value of a secret in an environment; returns the number of rows deleted.
     */
    int unbind(@NotNull UUID secretId, @NotNull UUID environmentId);

    /**
     * Check if a secret has a value in any environment.
     */
    boolean hasBindings(@NotNull UUID secretId);

    /**
     * Delete a secret (its values and fields go with it).
     */
    void delete(@NotNull UUID secretId);

    /**
     * Rename a secret.
     */
    void rename(@NotNull UUID id, @NotNull String newName);

    /**
     * Returns a map of projectId -> secret count for all projects.
     */
    @NotNull
    Map<UUID, Integer> countByProject();

    /**
     * Returns a map of environmentId -> secret count for the given project.
     */
    @NotNull
    Map<UUID, Integer> countByEnvironment(@NotNull UUID projectId);

    // -- Default values ------------------------------------------------------

    /** {@link #findLatest} without a field: the value of a single secret. */
    @Nullable
    default SecretValue findLatest(@NotNull UUID secretId, @NotNull UUID environmentId) {
        return findLatest(secretId, environmentId, null);
    }

    /** {@link #findVersion} without a field: a version of a single secret. */
    @Nullable
    default SecretValue findVersion(@NotNull UUID secretId, @NotNull UUID environmentId, int version) {
        return findVersion(secretId, environmentId, version, null);
    }

    /** {@link #listVersions} without a field: the versions of a single secret. */
    @NotNull
    default List<SecretVersionMeta> listVersions(@NotNull UUID secretId, @NotNull UUID environmentId) {
        return listVersions(secretId, environmentId, null);
    }
}
