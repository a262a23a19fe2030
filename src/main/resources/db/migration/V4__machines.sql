-- Machines: the tables of machines/persistence (MachinesTable, BootstrapTokensTable, MachineTokensTable,
-- MachineGrantsTable, MachineTokenGrantsTable, MachineIpAllowlistTable, MachineNoncesTable).
-- Times are epoch milliseconds. No foreign key runs to the secrets tables (a restore empties the two groups apart).

CREATE TABLE machines (
    id                 UUID         NOT NULL,
    name               VARCHAR(255) NOT NULL,
    public_key         VARCHAR(64)  NOT NULL,
    kind               VARCHAR(16)  NOT NULL DEFAULT 'standard',
    approved           BOOLEAN      NOT NULL DEFAULT TRUE,
    enabled            BOOLEAN      NOT NULL DEFAULT TRUE,
    created_at         BIGINT       NOT NULL,
    last_seen_at       BIGINT,
    last_seen_ip       VARCHAR(45),
    expires_at         BIGINT,
    machine_token_id   UUID,
    expired_audited_at BIGINT,
    CONSTRAINT pk_machines PRIMARY KEY (id),
    CONSTRAINT machines_public_key_unique UNIQUE (public_key)
);

CREATE TABLE bootstrap_tokens (
    id                 UUID         NOT NULL,
    token_hash         VARCHAR(64)  NOT NULL,
    name               VARCHAR(255) NOT NULL,
    expires_at         BIGINT       NOT NULL,
    used_at            BIGINT,
    used_by_machine_id UUID,
    created_at         BIGINT       NOT NULL,
    token_ct           BYTEA,
    token_dek          BYTEA,
    token_key_version  INT,
    CONSTRAINT pk_bootstrap_tokens PRIMARY KEY (id),
    CONSTRAINT bootstrap_tokens_token_hash_unique UNIQUE (token_hash)
);

CREATE TABLE machine_tokens (
    id                       UUID         NOT NULL,
    token_hash               VARCHAR(64)  NOT NULL,
    name                     VARCHAR(255) NOT NULL,
    description              TEXT         NOT NULL,
    expires_at               BIGINT       NOT NULL,
    revoked_at               BIGINT,
    machine_lifetime_seconds BIGINT       NOT NULL,
    source_cidr              VARCHAR(43),
    hostname_pattern         VARCHAR(200),
    name_pattern             VARCHAR(100),
    expired_audited_at       BIGINT,
    created_at               BIGINT       NOT NULL,
    token_ct                 BYTEA,
    token_dek                BYTEA,
    token_key_version        INT,
    CONSTRAINT pk_machine_tokens PRIMARY KEY (id),
    CONSTRAINT machine_tokens_token_hash_unique UNIQUE (token_hash)
);

CREATE TABLE machine_project_grants (
    machine_id UUID        NOT NULL,
    project_id UUID        NOT NULL,
    category   VARCHAR(16) NOT NULL,
    CONSTRAINT pk_machine_project_grants PRIMARY KEY (machine_id, project_id, category)
);
CREATE INDEX machine_project_grants_project_id ON machine_project_grants (project_id);

CREATE TABLE machine_token_grants (
    token_id   UUID        NOT NULL,
    project_id UUID        NOT NULL,
    category   VARCHAR(16) NOT NULL,
    CONSTRAINT pk_machine_token_grants PRIMARY KEY (token_id, project_id, category)
);

-- cidr is unique, so adding an address already allowed is skipped (the "already allowed" answer).
CREATE TABLE machine_ip_allowlist (
    id       UUID        NOT NULL,
    cidr     VARCHAR(43) NOT NULL,
    label    VARCHAR(80),
    added_at BIGINT      NOT NULL,
    added_by VARCHAR(64),
    CONSTRAINT pk_machine_ip_allowlist PRIMARY KEY (id),
    CONSTRAINT machine_ip_allowlist_cidr_unique UNIQUE (cidr)
);

CREATE TABLE machine_nonces (
    nonce   VARCHAR(64) NOT NULL,
    seen_at BIGINT      NOT NULL,
    CONSTRAINT pk_machine_nonces PRIMARY KEY (nonce)
);
