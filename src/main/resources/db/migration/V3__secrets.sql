-- Secrets: the tables of secrets/persistence (ProjectsTable, EnvironmentsTable, SecretsTable,
-- StructuredSecretFieldsTable, SecretValuesTable, SecretPositionsTable).
-- Children cascade: the deleters remove only the project, environment or secret row.
-- No foreign key runs from the machine tables to these (a restore empties the two groups apart).

CREATE TABLE projects (
    id            UUID        NOT NULL,
    slug          VARCHAR(64) NOT NULL,
    position      INT         NOT NULL,
    created_by    VARCHAR(64) NOT NULL,
    created_by_id VARCHAR(64),
    created_at    BIGINT      NOT NULL,
    CONSTRAINT pk_projects PRIMARY KEY (id),
    CONSTRAINT projects_slug_unique UNIQUE (slug)
);

CREATE TABLE environments (
    id            UUID         NOT NULL,
    project_id    UUID         NOT NULL,
    parent_id     UUID,
    name          VARCHAR(64)  NOT NULL,
    slug          VARCHAR(255) NOT NULL,
    is_default    BOOLEAN      NOT NULL,
    category      VARCHAR(20)  NOT NULL,
    created_by    VARCHAR(64)  NOT NULL,
    created_by_id VARCHAR(64),
    created_at    BIGINT       NOT NULL,
    CONSTRAINT pk_environments PRIMARY KEY (id),
    CONSTRAINT environments_project_id_slug_unique UNIQUE (project_id, slug),
    CONSTRAINT fk_environments_project_id FOREIGN KEY (project_id) REFERENCES projects (id) ON DELETE CASCADE
);

CREATE TABLE secrets (
    id            UUID         NOT NULL,
    project_id    UUID         NOT NULL,
    name          VARCHAR(255) NOT NULL,
    kind          VARCHAR(16)  NOT NULL,
    type          VARCHAR(16)  NOT NULL,
    created_by    VARCHAR(64)  NOT NULL,
    created_by_id VARCHAR(64),
    created_at    BIGINT       NOT NULL,
    CONSTRAINT pk_secrets PRIMARY KEY (id),
    CONSTRAINT secrets_project_id_name_unique UNIQUE (project_id, name),
    CONSTRAINT fk_secrets_project_id FOREIGN KEY (project_id) REFERENCES projects (id) ON DELETE CASCADE
);

CREATE TABLE structured_secret_fields (
    secret_id UUID        NOT NULL,
    name      VARCHAR(64) NOT NULL,
    type      VARCHAR(16) NOT NULL,
    ordinal   INT         NOT NULL,
    CONSTRAINT pk_structured_secret_fields PRIMARY KEY (secret_id, name),
    CONSTRAINT fk_structured_secret_fields_secret_id FOREIGN KEY (secret_id) REFERENCES secrets (id) ON DELETE CASCADE
);

CREATE TABLE secret_values (
    id             UUID        NOT NULL,
    secret_id      UUID        NOT NULL,
    environment_id UUID        NOT NULL,
    field_name     VARCHAR(64) NOT NULL,
    version        INT         NOT NULL,
    ciphertext     BYTEA       NOT NULL,
    wrapped_dek    BYTEA       NOT NULL,
    key_version    INT         NOT NULL,
    created_by     VARCHAR(64) NOT NULL,
    created_by_id  VARCHAR(64),
    created_at     BIGINT      NOT NULL,
    aad_version    INT         NOT NULL DEFAULT 1,
    CONSTRAINT pk_secret_values PRIMARY KEY (id),
    CONSTRAINT secret_values_secret_field_env_version_unique
        UNIQUE (secret_id, field_name, environment_id, version),
    CONSTRAINT fk_secret_values_secret_id FOREIGN KEY (secret_id) REFERENCES secrets (id) ON DELETE CASCADE,
    CONSTRAINT fk_secret_values_environment_id FOREIGN KEY (environment_id) REFERENCES environments (id) ON DELETE CASCADE
);

CREATE TABLE secret_positions (
    environment_id UUID NOT NULL,
    secret_id      UUID NOT NULL,
    position       INT  NOT NULL,
    CONSTRAINT pk_secret_positions PRIMARY KEY (environment_id, secret_id),
    CONSTRAINT fk_secret_positions_environment_id FOREIGN KEY (environment_id) REFERENCES environments (id) ON DELETE CASCADE,
    CONSTRAINT fk_secret_positions_secret_id FOREIGN KEY (secret_id) REFERENCES secrets (id) ON DELETE CASCADE
);
