CREATE TABLE item (
    id        BIGINT AUTO_INCREMENT PRIMARY KEY,
    name      VARCHAR(64) NOT NULL UNIQUE,
    tenant_id BIGINT      NOT NULL
);
