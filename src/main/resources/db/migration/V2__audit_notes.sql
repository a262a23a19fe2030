-- Audit log and notes: the tables of audit/persistence/AuditEventsTable.kt and note/persistence/BurrowNoteTable.kt.

CREATE TABLE audit_events (
    id             UUID         NOT NULL,
    at             BIGINT       NOT NULL,
    actor_type     VARCHAR(16)  NOT NULL,
    actor_id       VARCHAR(64),
    actor_name     VARCHAR(255) NOT NULL,
    action_code    VARCHAR(64)  NOT NULL,
    severity       VARCHAR(16)  NOT NULL,
    outcome        VARCHAR(16)  NOT NULL,
    target_type    VARCHAR(32),
    target_id      VARCHAR(64),
    target_name    VARCHAR(255),
    source_ip      VARCHAR(64),
    client_channel VARCHAR(16),
    geo_country    VARCHAR(2),
    geo_city       VARCHAR(128),
    geo_asn        BIGINT,
    geo_org        VARCHAR(255),
    summary        TEXT         NOT NULL,
    details        TEXT         NOT NULL,
    CONSTRAINT pk_audit_events PRIMARY KEY (id)
);

CREATE TABLE burrow_note (
    id            UUID        NOT NULL,
    content       TEXT        NOT NULL,
    created_by    VARCHAR(64) NOT NULL,
    created_by_id VARCHAR(64),
    created_at    BIGINT      NOT NULL,
    updated_at    BIGINT      NOT NULL,
    CONSTRAINT pk_burrow_note PRIMARY KEY (id)
);
