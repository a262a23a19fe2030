-- Backups: the table of backups/persistence/BackupConfigTable.kt and its single row (id 1).
-- BackupConfigStore only updates row 1 and never inserts it, so the row is seeded here with
-- the defaults of BackupConfig.DEFAULT.

CREATE TABLE backup_config (
    id                     SMALLINT NOT NULL,
    enabled                BOOLEAN  NOT NULL,
    interval_minutes       INT      NOT NULL,
    keep                   INT      NOT NULL,
    directory              TEXT,
    passphrase_ct          BYTEA,
    passphrase_dek         BYTEA,
    passphrase_key_version INT,
    passphrase_set_at      BIGINT,
    last_run_at            BIGINT,
    last_success_at        BIGINT,
    last_error             TEXT,
    CONSTRAINT pk_backup_config PRIMARY KEY (id)
);

INSERT INTO backup_config (id, enabled, interval_minutes, keep) VALUES (1, false, 360, 8);
