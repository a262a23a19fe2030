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
     * Persist a single secret.
     *
     * @return The saved secret.
     */
    @NotNull
    Secret.SingleSecret saveSingle(@NotNull Secret.SingleSecret secret);

    /**
     * Update an existing structured secret.
     */
    boolean updateStructured(@NotNull Secret.StructuredSecret secret);

    /**
     * Associate a secret with environments.
     */
    void setEnvironmentIds(@NotNull UUID secretId, @NotNull List<UUID> environmentIds);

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
    SecretValue currentValue(@NotNull UUID secretId, @NotNull UUID environmentId, @Nullable String fieldName /* = null */);

    /**
     * Get the value at a specific version for a secret in an environment.
     */
    @Nullable
    SecretValue valueAt(@NotNull UUID secretId, @NotNull UUID environmentId, int version, @Nullable String fieldName /* = null */);

    /**
     * All version metadata for a secret in an environment; a non-null [fieldName] narrows to metas of that one field.
     */
    @NotNull
    List<SecretVersionMeta> versionMetas(@NotNull UUID secretId, @NotNull UUID environmentId, @Nullable String fieldName /* = null */);

    /**
     * Get current values for secrets in an environment, keyed by secret name.
     */
    @NotNull
    Map<String, SecretValue> currentValues(@NotNull UUID projectId, @NotNull UUID environmentId);

    /**
     * Save a secret value.
     */
    void saveValue(@NotNull SecretValue value);

    /**
     * Get summaries of the secrets in a project for an environment.
     */
    @NotNull
    List<SecretSummary> summaries(@NotNull UUID projectId, @NotNull UUID environmentId);

    /**
     * Get the latest version number for a secret in an environment.
     */
    int latestVersion(@NotNull UUID secretId, @NotNull UUID environmentId);

    /**
     * Check if a project has any secrets.
     */
    boolean hasSecrets(@NotNull UUID projectId);

    /**
     * Delete all secrets (and their values) in a project.
     */
    void deleteAllInProject(@NotNull UUID projectId);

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

    /**
     * Default-argument helpers: when the mask bit for [fieldName] is set, null is passed instead.
     */
    final class FieldRepositoryHelper {
    	/**
    	 * Bit 4 stands for the third parameter, fieldName. When it is set, fieldName becomes null
    	 * and the lookup runs without a field. For example, mask 4 with fieldName "x" still
    	 * queries without a field.
    	 */
    	public static SecretValue currentValue(SecretRepository repository, UUID secretId, UUID environmentId, String fieldName, int mask, Object o) {
    		// A non-null final argument throws UnsupportedOperationException before any lookup, so
    		// only a null marker reaches the repository.
    		if (o != null) {
    			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: currentValue");
    		} else {
    			if ((mask & 4) != 0) {
    				fieldName = null;
    			}

    			// Other mask bits are ignored. secretId and environmentId are always passed on as
    			// given.
    			return repository.currentValue(secretId, environmentId, fieldName);
    		}
    	}

    	/**
    	 * version moves fieldName to the fourth parameter, so its bit is 8. Bit 4 belongs to
    	 * version and is ignored here, so mask 12 clears only fieldName.
    	 */
    	public static SecretValue valueAt(SecretRepository repository, UUID secretId, UUID environmentId, int version, String fieldName, int mask, Object o) {
    		if (o != null) {
    			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: valueAt");
    		} else {
    			if ((mask & 8) != 0) {
    				fieldName = null;
    			}

    			return repository.valueAt(secretId, environmentId, version, fieldName);
    		}
    	}

    	/**
    	 * Same layout as currentValue: bit 4 clears fieldName, so the metas are not narrowed to
    	 * one field. The raw List return carries no element type.
    	 */
    	public static List versionMetas(SecretRepository repository, UUID secretId, UUID environmentId, String fieldName, int mask, Object o) {
    		if (o != null) {
    			throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: versionMetas");
    		} else {
    			if ((mask & 4) != 0) {
    				fieldName = null;
    			}

    			return repository.versionMetas(secretId, environmentId, fieldName);
    		}
    	}
    }
}
