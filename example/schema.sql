CREATE TABLE IF NOT EXISTS demo_order (
    id BIGINT PRIMARY KEY,
    name VARCHAR(64) NOT NULL,
    amount DECIMAL(10, 2),
    created DATETIME
);
