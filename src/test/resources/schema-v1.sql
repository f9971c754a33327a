-- The shop database as its first version (1) created it: what schema 15 has, less the steps of
-- PosDatabaseImpl.migrateInternal. DatabaseTest migrates a file made from it.
CREATE TABLE setting (
    key TEXT NOT NULL PRIMARY KEY,
    value TEXT NOT NULL
);

CREATE TABLE category (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    sort_order INTEGER NOT NULL DEFAULT 0,
    active INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE menu_item (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    category_id INTEGER NOT NULL REFERENCES category(id),
    name TEXT NOT NULL,
    short_code TEXT,
    price_paise INTEGER NOT NULL,
    tax_rate_bp INTEGER NOT NULL DEFAULT 500,
    price_includes_tax INTEGER NOT NULL DEFAULT 0,
    food_type TEXT NOT NULL DEFAULT 'VEG',
    active INTEGER NOT NULL DEFAULT 1,
    updated_at INTEGER NOT NULL
);

CREATE TABLE dining_table (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    active INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE bill (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    bill_no INTEGER NOT NULL UNIQUE,
    order_type TEXT NOT NULL,
    table_id INTEGER REFERENCES dining_table(id),
    status TEXT NOT NULL DEFAULT 'OPEN',
    subtotal_paise INTEGER NOT NULL DEFAULT 0,
    discount_paise INTEGER NOT NULL DEFAULT 0,
    tax_paise INTEGER NOT NULL DEFAULT 0,
    round_off_paise INTEGER NOT NULL DEFAULT 0,
    total_paise INTEGER NOT NULL DEFAULT 0,
    created_at INTEGER NOT NULL,
    closed_at INTEGER,
    cancelled_at INTEGER,
    cancel_reason TEXT,
    cancelled_by TEXT,
    created_by TEXT NOT NULL DEFAULT ''
);

CREATE TABLE bill_item (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    bill_id INTEGER NOT NULL REFERENCES bill(id),
    menu_item_id INTEGER NOT NULL REFERENCES menu_item(id),
    name_snapshot TEXT NOT NULL,
    unit_price_paise INTEGER NOT NULL,
    price_includes_tax INTEGER NOT NULL,
    tax_rate_bp INTEGER NOT NULL,
    qty INTEGER NOT NULL,
    kot_id INTEGER REFERENCES kot(id),
    status TEXT NOT NULL DEFAULT 'ACTIVE',
    void_reason TEXT
);

CREATE TABLE kot (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    bill_id INTEGER NOT NULL REFERENCES bill(id),
    kot_no INTEGER NOT NULL,
    created_at INTEGER NOT NULL
);

CREATE TABLE payment (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    bill_id INTEGER NOT NULL REFERENCES bill(id),
    mode TEXT NOT NULL,
    amount_paise INTEGER NOT NULL,
    created_at INTEGER NOT NULL
);

CREATE TABLE audit_log (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    at INTEGER NOT NULL,
    actor TEXT NOT NULL,
    action TEXT NOT NULL,
    entity TEXT NOT NULL,
    entity_id INTEGER NOT NULL,
    detail TEXT
);

CREATE TABLE inventory_item (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL,
    unit TEXT NOT NULL,
    low_stock_milli INTEGER NOT NULL DEFAULT 0,
    active INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE recipe_line (
    menu_item_id INTEGER NOT NULL REFERENCES menu_item(id),
    inventory_item_id INTEGER NOT NULL REFERENCES inventory_item(id),
    qty_milli INTEGER NOT NULL,
    PRIMARY KEY (menu_item_id, inventory_item_id)
);

CREATE TABLE stock_entry (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    inventory_item_id INTEGER NOT NULL REFERENCES inventory_item(id),
    at INTEGER NOT NULL,
    type TEXT NOT NULL,
    qty_milli INTEGER NOT NULL,
    ref_bill_id INTEGER,
    note TEXT
);

CREATE TABLE app_user (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    name TEXT NOT NULL UNIQUE,
    role TEXT NOT NULL,
    pin_hash TEXT NOT NULL,
    active INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE sync_outbox (
    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
    table_name TEXT NOT NULL,
    row_id INTEGER NOT NULL,
    changed_at INTEGER NOT NULL
);

CREATE INDEX stock_entry_item_at ON stock_entry(inventory_item_id, at);

CREATE INDEX bill_created_at ON bill(created_at);

CREATE TRIGGER bill_no_delete BEFORE DELETE ON bill
BEGIN SELECT RAISE(ABORT, 'bills cannot be deleted; cancel with a reason'); END;

CREATE TRIGGER bill_item_no_delete BEFORE DELETE ON bill_item
BEGIN SELECT RAISE(ABORT, 'bill items cannot be deleted; void with a reason'); END;

CREATE TRIGGER payment_no_delete BEFORE DELETE ON payment
BEGIN SELECT RAISE(ABORT, 'payments cannot be deleted'); END;

CREATE TRIGGER payment_no_update BEFORE UPDATE ON payment
BEGIN SELECT RAISE(ABORT, 'payments cannot be changed'); END;

CREATE TRIGGER audit_no_update BEFORE UPDATE ON audit_log
BEGIN SELECT RAISE(ABORT, 'audit log is append-only'); END;

CREATE TRIGGER audit_no_delete BEFORE DELETE ON audit_log
BEGIN SELECT RAISE(ABORT, 'audit log is append-only'); END;

CREATE TRIGGER stock_no_update BEFORE UPDATE ON stock_entry
BEGIN SELECT RAISE(ABORT, 'stock ledger is append-only; add an ADJUSTMENT'); END;

CREATE TRIGGER stock_no_delete BEFORE DELETE ON stock_entry
BEGIN SELECT RAISE(ABORT, 'stock ledger is append-only; add an ADJUSTMENT'); END;

CREATE TRIGGER bill_closed_frozen BEFORE UPDATE OF subtotal_paise, discount_paise, tax_paise, round_off_paise, total_paise ON bill
WHEN old.status <> 'OPEN'
BEGIN SELECT RAISE(ABORT, 'closed bill amounts are frozen'); END;

CREATE TRIGGER outbox_category_insert AFTER INSERT ON category
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('category', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;

CREATE TRIGGER outbox_category_update AFTER UPDATE ON category
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('category', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;

CREATE TRIGGER outbox_menu_item_insert AFTER INSERT ON menu_item
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_item', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;

CREATE TRIGGER outbox_menu_item_update AFTER UPDATE ON menu_item
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_item', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;

CREATE TRIGGER outbox_dining_table_insert AFTER INSERT ON dining_table
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('dining_table', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;

CREATE TRIGGER outbox_dining_table_update AFTER UPDATE ON dining_table
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('dining_table', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;

CREATE TRIGGER outbox_bill_insert AFTER INSERT ON bill
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('bill', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;

CREATE TRIGGER outbox_bill_update AFTER UPDATE ON bill
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('bill', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;

CREATE TRIGGER outbox_bill_item_insert AFTER INSERT ON bill_item
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('bill_item', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;

CREATE TRIGGER outbox_bill_item_update AFTER UPDATE ON bill_item
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('bill_item', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;

CREATE TRIGGER outbox_kot_insert AFTER INSERT ON kot
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('kot', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;

CREATE TRIGGER outbox_kot_update AFTER UPDATE ON kot
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('kot', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;

CREATE TRIGGER outbox_payment_insert AFTER INSERT ON payment
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('payment', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;

CREATE TRIGGER outbox_payment_update AFTER UPDATE ON payment
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('payment', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;

CREATE TRIGGER outbox_audit_log_insert AFTER INSERT ON audit_log
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('audit_log', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;

CREATE TRIGGER outbox_audit_log_update AFTER UPDATE ON audit_log
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('audit_log', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;

CREATE TRIGGER outbox_inventory_item_insert AFTER INSERT ON inventory_item
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('inventory_item', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;

CREATE TRIGGER outbox_inventory_item_update AFTER UPDATE ON inventory_item
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('inventory_item', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;

CREATE TRIGGER outbox_stock_entry_insert AFTER INSERT ON stock_entry
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('stock_entry', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;

CREATE TRIGGER outbox_stock_entry_update AFTER UPDATE ON stock_entry
BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('stock_entry', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END;
