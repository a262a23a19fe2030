-- Platform: the tables of platform/persistence/BurrowSettingsTable.kt and access/persistence/BurrowIdentityTable.kt.

CREATE TABLE burrow_settings (
    id                           INT          NOT NULL,
    display_name                 VARCHAR(80),
    auto_update                  BOOLEAN      NOT NULL,
    restrict_to_local_network    BOOLEAN      NOT NULL,
    relay_enabled                BOOLEAN      NOT NULL,
    remote_access_port           INT,
    require_machine_approval     BOOLEAN      NOT NULL,
    machine_token_ttl_minutes    INT          NOT NULL,
    machine_ip_allowlist_enabled BOOLEAN      NOT NULL,
    custom_domain                VARCHAR(253),
    cert_mode                    VARCHAR(20)  NOT NULL,
    acme_email                   VARCHAR(254),
    time_format                  VARCHAR(16)  NOT NULL,
    CONSTRAINT pk_burrow_settings PRIMARY KEY (id)
);

-- The settings store only updates row 1, so it is seeded here with the store's own defaults.
INSERT INTO burrow_settings (id, display_name, auto_update, restrict_to_local_network, relay_enabled,
    remote_access_port, require_machine_approval, machine_token_ttl_minutes, machine_ip_allowlist_enabled,
    custom_domain, cert_mode, acme_email, time_format)
VALUES (1, NULL, FALSE, FALSE, TRUE, NULL, FALSE, 1440, FALSE, NULL, 'self_signed', NULL, 'relative');

CREATE TABLE burrow_identity (
    id               INT         NOT NULL,
    slug             VARCHAR(64) NOT NULL,
    handoff_secret   TEXT        NOT NULL,
    owner_account_id VARCHAR(64) NOT NULL,
    claimed_at       BIGINT      NOT NULL,
    CONSTRAINT pk_burrow_identity PRIMARY KEY (id)
);
