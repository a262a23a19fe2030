-- GeoIP: the tables of geoip/persistence/GeoipConfigTable.kt and GeoipDatabasesTable.kt.
-- GeoipLicenceStore only updates row 1 of geoip_config and never inserts it, so the row is
-- seeded here, disabled and without credentials.

CREATE TABLE geoip_config (
    id                  SMALLINT    NOT NULL,
    enabled             BOOLEAN     NOT NULL,
    account_id          VARCHAR(64),
    license_ct          BYTEA,
    license_dek         BYTEA,
    license_key_version INT,
    last_checked_at     BIGINT,
    last_updated_at     BIGINT,
    last_error          TEXT,
    CONSTRAINT pk_geoip_config PRIMARY KEY (id)
);

INSERT INTO geoip_config (id, enabled) VALUES (1, false);

CREATE TABLE geoip_databases (
    edition       VARCHAR(64)  NOT NULL,
    last_modified VARCHAR(128),
    size_bytes    BIGINT,
    installed_at  BIGINT       NOT NULL,
    CONSTRAINT pk_geoip_databases PRIMARY KEY (edition)
);
