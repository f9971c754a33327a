package com.pos.core.db.core

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.pos.core.db.PosDatabase
import com.pos.core.db.PosQueries

/**
 * Room-free database entry point: owns the driver for posQueries and, through TransacterImpl, the
 * transactions that group their statements.
 */
internal class PosDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), PosDatabase {
  /**
   * Built once over the same driver as the transacter, so queries run through it join any
   * transaction opened on this database.
   */
  override val posQueries: PosQueries = PosQueries(driver)

  /**
   * Schema is defined twice: create() builds the current shape in one go for a new file, and
   * migrate() walks an existing file up step by step. Both paths must end with the same tables,
   * columns, defaults, indexes and triggers.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Must stay one above the highest step in migrateInternal (step 10 → 11). Adding a step
    // without raising this means the step never runs on existing files.
    override val version: Long
      get() = 11

    // Runs only on an empty database. Statements go in one at a time with no parameters (the
    // trailing 0) and no cached statement id (the leading null).
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Key/value pairs; the primary key allows one value per key, so writing a key again must
      // update rather than insert.
      driver.execute(null, """
          |CREATE TABLE setting (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // sort_order and active default to 0 and 1, so a row inserted with only a name is shown, in
      // the first sort position.
      driver.execute(null, """
          |CREATE TABLE category (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    name TEXT NOT NULL,
          |    sort_order INTEGER NOT NULL DEFAULT 0,
          |    active INTEGER NOT NULL DEFAULT 1
          |)
          """.trimMargin(), 0)
      // Money is whole paise and tax is basis points: price_paise 12050 is 120.50 rupees, and the
      // default tax_rate_bp 500 is 5%. Integers keep sums exact where floating point would drift.
      driver.execute(null, """
          |CREATE TABLE menu_item (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    category_id INTEGER NOT NULL REFERENCES category(id),
          |    name TEXT NOT NULL,
          |    short_code TEXT,
          |    price_paise INTEGER NOT NULL,
          |    tax_rate_bp INTEGER NOT NULL DEFAULT 500,
          |    price_includes_tax INTEGER NOT NULL DEFAULT 0,
          |    food_type TEXT NOT NULL DEFAULT 'VEG',
          |    active INTEGER NOT NULL DEFAULT 1,
          |    updated_at INTEGER NOT NULL,
          |    is_favorite INTEGER NOT NULL DEFAULT 0,
          |    num_code TEXT,
          |    -- 1 = price is asked when the item is added (MRP items like a water bottle).
          |    open_price INTEGER NOT NULL DEFAULT 0,
          |    -- Price on Swiggy / Zomato orders; null = same as price_paise.
          |    online_price_paise INTEGER,
          |    -- Photo file name in the images folder (and on the cloud); null = no photo.
          |    image TEXT
          |)
          """.trimMargin(), 0)
      // Sizes of one menu item, each with its own price in paise. A null online_price_paise falls
      // back to price_paise.
      driver.execute(null, """
          |CREATE TABLE menu_variant (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    menu_item_id INTEGER NOT NULL REFERENCES menu_item(id),
          |    name TEXT NOT NULL,
          |    price_paise INTEGER NOT NULL,
          |    sort_order INTEGER NOT NULL DEFAULT 0,
          |    active INTEGER NOT NULL DEFAULT 1,
          |    -- Price of this size on Swiggy / Zomato orders; null = same as price_paise.
          |    online_price_paise INTEGER
          |)
          """.trimMargin(), 0)
      // Groups of add-ons per menu item. min_select and max_select both default to 0.
      driver.execute(null, """
          |CREATE TABLE menu_addon_group (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    menu_item_id INTEGER NOT NULL REFERENCES menu_item(id),
          |    name TEXT NOT NULL,
          |    min_select INTEGER NOT NULL DEFAULT 0,
          |    max_select INTEGER NOT NULL DEFAULT 0,
          |    sort_order INTEGER NOT NULL DEFAULT 0,
          |    active INTEGER NOT NULL DEFAULT 1
          |)
          """.trimMargin(), 0)
      // Each add-on carries both its item and its group id; nothing here checks that the group
      // belongs to the same item.
      driver.execute(null, """
          |CREATE TABLE menu_addon (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    menu_item_id INTEGER NOT NULL REFERENCES menu_item(id),
          |    group_id INTEGER NOT NULL REFERENCES menu_addon_group(id),
          |    name TEXT NOT NULL,
          |    price_paise INTEGER NOT NULL,
          |    sort_order INTEGER NOT NULL DEFAULT 0,
          |    active INTEGER NOT NULL DEFAULT 1
          |)
          """.trimMargin(), 0)
      // area defaults to '' so tables saved before areas existed still have a non-null heading
      // value.
      driver.execute(null, """
          |CREATE TABLE dining_table (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    name TEXT NOT NULL,
          |    active INTEGER NOT NULL DEFAULT 1,
          |    -- Floor / section shown as a heading in the table view (Ground Floor, Terrace…).
          |    area TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // phone is UNIQUE, so a second customer with the same number fails on insert; look up by
      // phone before adding. Optional text fields default to '' rather than null, while
      // birth_date, anniversary and promise_date stay nullable.
      driver.execute(null, """
          |CREATE TABLE customer (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    phone TEXT NOT NULL UNIQUE,
          |    name TEXT NOT NULL DEFAULT '',
          |    note TEXT NOT NULL DEFAULT '',
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    locality TEXT NOT NULL DEFAULT '',
          |    email TEXT NOT NULL DEFAULT '',
          |    birth_date TEXT,
          |    anniversary TEXT,
          |    -- 1 = never send this customer offers / updates.
          |    no_updates INTEGER NOT NULL DEFAULT 0,
          |    is_favorite INTEGER NOT NULL DEFAULT 0,
          |    -- Comma-separated labels such as "Friends,Office".
          |    tags TEXT NOT NULL DEFAULT '',
          |    -- Customer's GSTIN for a B2B bill (printed on the invoice).
          |    gstin TEXT NOT NULL DEFAULT '',
          |    -- "I'll pay the rest on …" (yyyy-MM-dd): a reminder from that day while udhaar is left.
          |    promise_date TEXT,
          |    promise_note TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE waiter (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    name TEXT NOT NULL,
          |    phone TEXT NOT NULL DEFAULT '',
          |    active INTEGER NOT NULL DEFAULT 1,
          |    note TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // bill_no is the printed number and is unique on its own, separate from id. The amount
      // columns are frozen once status leaves 'OPEN' (see bill_closed_frozen). Worked example of
      // the settlement rule: total 100000 + tip 5000 = 105000 paise, covered by payments of 100000
      // and waived_paise 5000.
      driver.execute(null, """
          |CREATE TABLE bill (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    bill_no INTEGER NOT NULL UNIQUE,
          |    order_type TEXT NOT NULL,
          |    table_id INTEGER REFERENCES dining_table(id),
          |    status TEXT NOT NULL DEFAULT 'OPEN',
          |    subtotal_paise INTEGER NOT NULL DEFAULT 0,
          |    discount_paise INTEGER NOT NULL DEFAULT 0,
          |    tax_paise INTEGER NOT NULL DEFAULT 0,
          |    round_off_paise INTEGER NOT NULL DEFAULT 0,
          |    total_paise INTEGER NOT NULL DEFAULT 0,
          |    created_at INTEGER NOT NULL,
          |    closed_at INTEGER,
          |    cancelled_at INTEGER,
          |    cancel_reason TEXT,
          |    cancelled_by TEXT,
          |    created_by TEXT NOT NULL DEFAULT '',
          |    customer_id INTEGER REFERENCES customer(id),
          |    -- Set when the bill is printed before payment: the table shows green (waiting to pay).
          |    printed_at INTEGER,
          |    -- Guests on the order (0 = not entered) and the waiter serving it.
          |    covers INTEGER NOT NULL DEFAULT 0,
          |    waiter_id INTEGER REFERENCES waiter(id),
          |    -- Comment on the order ("less spicy", "pack separately"); printed on the KOT.
          |    note TEXT NOT NULL DEFAULT '',
          |    -- Charges added after discount (taxed at the outlet rate) and settlement details.
          |    delivery_charge_paise INTEGER NOT NULL DEFAULT 0,
          |    container_charge_paise INTEGER NOT NULL DEFAULT 0,
          |    tip_paise INTEGER NOT NULL DEFAULT 0,
          |    -- Amount not collected at settlement ("waived off"); payments + waived = total + tip.
          |    waived_paise INTEGER NOT NULL DEFAULT 0,
          |    complimentary INTEGER NOT NULL DEFAULT 0,
          |    settled_by TEXT,
          |    -- Swiggy / Zomato order number ("4521") on an online order.
          |    aggregator_order_id TEXT NOT NULL DEFAULT '',
          |    -- Platform commission (basis points) the order was settled with; kept so later rate changes do not rewrite history.
          |    commission_bp INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Name, price, tax rate and tax mode are copied onto the line, so later menu edits do not
      // change an existing bill. kot(id) is referenced before the kot table is created; SQLite
      // checks foreign keys only when rows are written, so the order of CREATE statements does not
      // matter here.
      driver.execute(null, """
          |CREATE TABLE bill_item (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    bill_id INTEGER NOT NULL REFERENCES bill(id),
          |    menu_item_id INTEGER NOT NULL REFERENCES menu_item(id),
          |    name_snapshot TEXT NOT NULL,
          |    unit_price_paise INTEGER NOT NULL,
          |    price_includes_tax INTEGER NOT NULL,
          |    tax_rate_bp INTEGER NOT NULL,
          |    qty INTEGER NOT NULL,
          |    kot_id INTEGER REFERENCES kot(id),
          |    status TEXT NOT NULL DEFAULT 'ACTIVE',
          |    void_reason TEXT,
          |    -- Chosen variant + add-on ids ("v3;a5,a7"): lines merge only when these match.
          |    options_key TEXT NOT NULL DEFAULT '',
          |    -- Note for this item only ("Strong", "no onion"); printed under it on the KOT.
          |    note TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // kot_no is not unique. A null ready_at means the order is still cooking.
      driver.execute(null, """
          |CREATE TABLE kot (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    bill_id INTEGER NOT NULL REFERENCES bill(id),
          |    kot_no INTEGER NOT NULL,
          |    created_at INTEGER NOT NULL,
          |    -- Kitchen pressed "Food is ready"; null = still cooking (shown on the KOT view).
          |    ready_at INTEGER
          |)
          """.trimMargin(), 0)
      // References customer_receipt, which is created further down; SQLite accepts this because
      // foreign keys are checked only when rows are written. Rows can be neither changed nor
      // deleted once written (see the payment triggers).
      driver.execute(null, """
          |CREATE TABLE payment (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    bill_id INTEGER NOT NULL REFERENCES bill(id),
          |    mode TEXT NOT NULL,
          |    amount_paise INTEGER NOT NULL,
          |    created_at INTEGER NOT NULL,
          |    -- For OTHER: which app (GPay, PhonePe, Paytm…) and a note.
          |    gateway TEXT NOT NULL DEFAULT '',
          |    note TEXT NOT NULL DEFAULT '',
          |    -- Set when a customer receipt (customer_receipt) paid this order.
          |    receipt_id INTEGER REFERENCES customer_receipt(id)
          |)
          """.trimMargin(), 0)
      // Append-only: triggers below reject every UPDATE and DELETE. A correction is a new row.
      driver.execute(null, """
          |CREATE TABLE audit_log (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    at INTEGER NOT NULL,
          |    actor TEXT NOT NULL,
          |    action TEXT NOT NULL,
          |    entity TEXT NOT NULL,
          |    entity_id INTEGER NOT NULL,
          |    detail TEXT
          |)
          """.trimMargin(), 0)
      // Quantities are in thousandths of the unit: low_stock_milli 1500 with unit "kg" means 1.5
      // kg. A pack_size_milli of 0 is the default for items without a pack.
      driver.execute(null, """
          |CREATE TABLE inventory_item (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    name TEXT NOT NULL,
          |    unit TEXT NOT NULL,
          |    low_stock_milli INTEGER NOT NULL DEFAULT 0,
          |    active INTEGER NOT NULL DEFAULT 1,
          |    pack_name TEXT NOT NULL DEFAULT '',
          |    pack_size_milli INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // The composite primary key allows one quantity per (menu item, inventory item). Adding the
      // same ingredient twice must update the row, not insert a second one.
      driver.execute(null, """
          |CREATE TABLE recipe_line (
          |    menu_item_id INTEGER NOT NULL REFERENCES menu_item(id),
          |    inventory_item_id INTEGER NOT NULL REFERENCES inventory_item(id),
          |    qty_milli INTEGER NOT NULL,
          |    PRIMARY KEY (menu_item_id, inventory_item_id)
          |)
          """.trimMargin(), 0)
      // Same rule as recipe_line, keyed further by option kind and name, so each option can use
      // each inventory item once.
      driver.execute(null, """
          |CREATE TABLE option_recipe_line (
          |    menu_item_id INTEGER NOT NULL REFERENCES menu_item(id),
          |    option_kind TEXT NOT NULL,
          |    option_name TEXT NOT NULL,
          |    inventory_item_id INTEGER NOT NULL REFERENCES inventory_item(id),
          |    qty_milli INTEGER NOT NULL,
          |    PRIMARY KEY (menu_item_id, option_kind, option_name, inventory_item_id)
          |)
          """.trimMargin(), 0)
      // Stock is a ledger: the level is the sum of qty_milli over entries. Triggers forbid
      // changing or deleting an entry, so a correction is a new row. ref_bill_id has no foreign
      // key.
      driver.execute(null, """
          |CREATE TABLE stock_entry (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    inventory_item_id INTEGER NOT NULL REFERENCES inventory_item(id),
          |    at INTEGER NOT NULL,
          |    type TEXT NOT NULL,
          |    qty_milli INTEGER NOT NULL,
          |    ref_bill_id INTEGER,
          |    note TEXT
          |)
          """.trimMargin(), 0)
      // name is UNIQUE. max_discount_bp 1000 lets the user give up to 10% of the subtotal; the
      // default 0 means every discount needs a manager PIN.
      driver.execute(null, """
          |CREATE TABLE app_user (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    name TEXT NOT NULL UNIQUE,
          |    role TEXT NOT NULL,
          |    pin_hash TEXT NOT NULL,
          |    active INTEGER NOT NULL DEFAULT 1,
          |    -- Largest discount (basis points of the subtotal) this user may give without a manager PIN.
          |    max_discount_bp INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // One row per discount applied to a bill. amount_paise holds the computed money next to the
      // kind and value it came from.
      driver.execute(null, """
          |CREATE TABLE bill_discount (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    bill_id INTEGER NOT NULL REFERENCES bill(id),
          |    scope TEXT NOT NULL,
          |    target_id INTEGER,
          |    kind TEXT NOT NULL,
          |    value INTEGER NOT NULL,
          |    amount_paise INTEGER NOT NULL,
          |    reason TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // Append-only, like audit_log: triggers below reject UPDATE and DELETE.
      driver.execute(null, """
          |CREATE TABLE cash_entry (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    at INTEGER NOT NULL,
          |    type TEXT NOT NULL,
          |    amount_paise INTEGER NOT NULL,
          |    note TEXT NOT NULL DEFAULT '',
          |    actor TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // business_date is UNIQUE, so a day can be closed only once; a second insert for the same
      // date fails. cash_counted_paise is null when no count was entered.
      driver.execute(null, """
          |CREATE TABLE day_end (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    business_date TEXT NOT NULL UNIQUE,
          |    closed_at INTEGER NOT NULL,
          |    closed_by TEXT NOT NULL,
          |    bills INTEGER NOT NULL,
          |    net_sales_paise INTEGER NOT NULL,
          |    cash_expected_paise INTEGER NOT NULL,
          |    cash_counted_paise INTEGER,
          |    note TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // One special price per (customer, menu item); the composite key rejects a second row for
      // the same pair.
      driver.execute(null, """
          |CREATE TABLE customer_price (
          |    customer_id INTEGER NOT NULL REFERENCES customer(id),
          |    menu_item_id INTEGER NOT NULL REFERENCES menu_item(id),
          |    price_paise INTEGER NOT NULL,
          |    PRIMARY KEY (customer_id, menu_item_id)
          |)
          """.trimMargin(), 0)
      // advance_paise is the part of amount_paise that paid no order. For example, a receipt of
      // 50000 against orders of 42000 leaves advance_paise 8000.
      driver.execute(null, """
          |CREATE TABLE customer_receipt (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    customer_id INTEGER NOT NULL REFERENCES customer(id),
          |    -- Money received (CASH / UPI / CARD / OTHER).
          |    amount_paise INTEGER NOT NULL,
          |    mode TEXT NOT NULL,
          |    -- The part that paid no order: kept as the customer's advance and used on the next udhaar order.
          |    advance_paise INTEGER NOT NULL DEFAULT 0,
          |    note TEXT NOT NULL DEFAULT '',
          |    created_at INTEGER NOT NULL,
          |    created_by TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // Keyed by the text id it arrives with rather than a local AUTOINCREMENT id, so receiving
      // the same order twice fails on the primary key instead of creating a duplicate.
      driver.execute(null, """
          |CREATE TABLE self_order (
          |    remote_id TEXT NOT NULL PRIMARY KEY,
          |    -- Null = the open QR (outside / in a car): it becomes a takeaway order.
          |    table_id INTEGER REFERENCES dining_table(id),
          |    table_name TEXT NOT NULL DEFAULT '',
          |    customer_name TEXT NOT NULL DEFAULT '',
          |    phone TEXT NOT NULL DEFAULT '',
          |    car_number TEXT NOT NULL DEFAULT '',
          |    car_colour TEXT NOT NULL DEFAULT '',
          |    spot TEXT NOT NULL DEFAULT '',
          |    note TEXT NOT NULL DEFAULT '',
          |    total_paise INTEGER NOT NULL DEFAULT 0,
          |    -- NEW, ACCEPTED, REJECTED.
          |    status TEXT NOT NULL DEFAULT 'NEW',
          |    reason TEXT NOT NULL DEFAULT '',
          |    bill_id INTEGER REFERENCES bill(id),
          |    created_at INTEGER NOT NULL,
          |    handled_at INTEGER,
          |    handled_by TEXT NOT NULL DEFAULT '',
          |    -- 1 = the cloud knows the ACCEPTED / REJECTED status (the guest's phone shows it).
          |    reported INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // menu_item_id and variant_id have no foreign keys, so a line can still name an item that no
      // longer exists locally.
      driver.execute(null, """
          |CREATE TABLE self_order_line (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    remote_id TEXT NOT NULL REFERENCES self_order(remote_id),
          |    menu_item_id INTEGER NOT NULL,
          |    variant_id INTEGER,
          |    -- Add-on ids, comma separated ("71,72").
          |    addon_ids TEXT NOT NULL DEFAULT '',
          |    qty INTEGER NOT NULL,
          |    name TEXT NOT NULL,
          |    unit_price_paise INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Change queue filled only by the outbox_* triggers. AUTOINCREMENT ids are never reused, so
      // reading in id order gives write order. Each insert or update adds one row, so the same
      // row_id can appear many times.
      driver.execute(null, """
          |CREATE TABLE sync_outbox (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    table_name TEXT NOT NULL,
          |    row_id INTEGER NOT NULL,
          |    changed_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Covers lookups by customer ordered or ranged by time. The migration to version 10 creates
      // the same index.
      driver.execute(null,
          """CREATE INDEX customer_receipt_customer ON customer_receipt(customer_id, created_at)""",
          0)
      driver.execute(null,
          """CREATE INDEX stock_entry_item_at ON stock_entry(inventory_item_id, at)""", 0)
      // For lookups and ranges on bill creation time.
      driver.execute(null, """CREATE INDEX bill_created_at ON bill(created_at)""", 0)
      driver.execute(null, """CREATE INDEX bill_customer ON bill(customer_id)""", 0)
      // RAISE(ABORT) undoes only the failing statement and surfaces as an error to the caller.
      // Earlier statements in an open transaction stay until that transaction is rolled back.
      driver.execute(null,
          """
          |CREATE TRIGGER bill_no_delete BEFORE DELETE ON bill
          |BEGIN SELECT RAISE(ABORT, 'bills cannot be deleted; cancel with a reason'); END""".trimMargin(),
          0)
      // Lines are voided through status and void_reason rather than removed.
      driver.execute(null,
          """
          |CREATE TRIGGER bill_item_no_delete BEFORE DELETE ON bill_item
          |BEGIN SELECT RAISE(ABORT, 'bill items cannot be deleted; void with a reason'); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER payment_no_delete BEFORE DELETE ON payment
          |BEGIN SELECT RAISE(ABORT, 'payments cannot be deleted'); END""".trimMargin(), 0)
      // Because this BEFORE trigger aborts every UPDATE on payment, refunds or corrections have to
      // be written as new payment rows.
      driver.execute(null,
          """
          |CREATE TRIGGER payment_no_update BEFORE UPDATE ON payment
          |BEGIN SELECT RAISE(ABORT, 'payments cannot be changed'); END""".trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TRIGGER audit_no_update BEFORE UPDATE ON audit_log
          |BEGIN SELECT RAISE(ABORT, 'audit log is append-only'); END""".trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TRIGGER audit_no_delete BEFORE DELETE ON audit_log
          |BEGIN SELECT RAISE(ABORT, 'audit log is append-only'); END""".trimMargin(), 0)
      // Corrections go in as a new stock_entry of type ADJUSTMENT.
      driver.execute(null,
          """
          |CREATE TRIGGER stock_no_update BEFORE UPDATE ON stock_entry
          |BEGIN SELECT RAISE(ABORT, 'stock ledger is append-only; add an ADJUSTMENT'); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER stock_no_delete BEFORE DELETE ON stock_entry
          |BEGIN SELECT RAISE(ABORT, 'stock ledger is append-only; add an ADJUSTMENT'); END""".trimMargin(),
          0)
      // Fires only when one of the five amount columns is in the UPDATE's SET list and the row was
      // not OPEN before the statement. Because it tests old.status, totals can be written in the
      // same UPDATE that closes the bill. Other columns, such as status, tip_paise, waived_paise
      // or printed_at, stay writable after closing.
      driver.execute(null,
          """
          |CREATE TRIGGER bill_closed_frozen BEFORE UPDATE OF subtotal_paise, discount_paise, tax_paise, round_off_paise, total_paise ON bill
          |WHEN old.status <> 'OPEN'
          |BEGIN SELECT RAISE(ABORT, 'closed bill amounts are frozen'); END""".trimMargin(), 0)
      // All outbox triggers store changed_at in milliseconds, built from whole seconds:
      // strftime('%s','now') is Unix time in seconds, so a write at 1234567.8 s stores 1234567000.
      // Writes in the same second get the same value, so use the outbox id for ordering.
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_category_insert AFTER INSERT ON category
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('category', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_category_update AFTER UPDATE ON category
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('category', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_menu_item_insert AFTER INSERT ON menu_item
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_item', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_menu_item_update AFTER UPDATE ON menu_item
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_item', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_dining_table_insert AFTER INSERT ON dining_table
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('dining_table', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_dining_table_update AFTER UPDATE ON dining_table
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('dining_table', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_bill_insert AFTER INSERT ON bill
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('bill', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_bill_update AFTER UPDATE ON bill
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('bill', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_bill_item_insert AFTER INSERT ON bill_item
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('bill_item', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_bill_item_update AFTER UPDATE ON bill_item
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('bill_item', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_kot_insert AFTER INSERT ON kot
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('kot', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_kot_update AFTER UPDATE ON kot
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('kot', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_payment_insert AFTER INSERT ON payment
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('payment', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_payment_update AFTER UPDATE ON payment
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('payment', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_audit_log_insert AFTER INSERT ON audit_log
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('audit_log', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_audit_log_update AFTER UPDATE ON audit_log
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('audit_log', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_inventory_item_insert AFTER INSERT ON inventory_item
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('inventory_item', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_inventory_item_update AFTER UPDATE ON inventory_item
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('inventory_item', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_stock_entry_insert AFTER INSERT ON stock_entry
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('stock_entry', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_stock_entry_update AFTER UPDATE ON stock_entry
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('stock_entry', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_menu_variant_insert AFTER INSERT ON menu_variant
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_variant', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_menu_variant_update AFTER UPDATE ON menu_variant
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_variant', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_menu_addon_group_insert AFTER INSERT ON menu_addon_group
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_addon_group', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_menu_addon_group_update AFTER UPDATE ON menu_addon_group
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_addon_group', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_menu_addon_insert AFTER INSERT ON menu_addon
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_addon', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_menu_addon_update AFTER UPDATE ON menu_addon
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_addon', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_waiter_insert AFTER INSERT ON waiter
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('waiter', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_waiter_update AFTER UPDATE ON waiter
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('waiter', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_customer_insert AFTER INSERT ON customer
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('customer', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_customer_update AFTER UPDATE ON customer
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('customer', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      // Added with cash_entry in the version 4 step. The migration path creates these same
      // triggers.
      driver.execute(null,
          """
          |CREATE TRIGGER cash_entry_no_update BEFORE UPDATE ON cash_entry
          |BEGIN SELECT RAISE(ABORT, 'cash entries are append-only'); END""".trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TRIGGER cash_entry_no_delete BEFORE DELETE ON cash_entry
          |BEGIN SELECT RAISE(ABORT, 'cash entries are append-only'); END""".trimMargin(), 0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_bill_discount_insert AFTER INSERT ON bill_discount
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('bill_discount', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_bill_discount_update AFTER UPDATE ON bill_discount
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('bill_discount', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_cash_entry_insert AFTER INSERT ON cash_entry
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('cash_entry', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_cash_entry_update AFTER UPDATE ON cash_entry
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('cash_entry', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_day_end_insert AFTER INSERT ON day_end
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('day_end', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      driver.execute(null,
          """
          |CREATE TRIGGER outbox_day_end_update AFTER UPDATE ON day_end
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('day_end', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END""".trimMargin(),
          0)
      // Sync triggers are created after their tables. sync_outbox only has to exist by the time a
      // trigger fires, not when the trigger is created.
      return QueryResult.Unit
    }

    // Runs the numbered steps from oldVersion up to newVersion. Each AfterVersion callback runs
    // once the schema has reached afterVersion + 1. Only callbacks with oldVersion <= afterVersion
    // < newVersion are used, in ascending order.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Example: old 3, new 11, one callback after version 5. Steps run from 3 to 6 (steps 3, 4,
      // 5), then the callback, then 6 to 11.
      var lastVersion = oldVersion
      callbacks.filter { it.afterVersion in oldVersion..<newVersion }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        // The callback sees the schema exactly as it was at afterVersion + 1, so it can fix data
        // before later steps change tables again.
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // Covers the case with no callbacks, and the steps after the last callback.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }

    // Step k takes the file from version k to k + 1 and runs only when oldVersion <= k <
    // newVersion. Steps run in ascending order because later ones alter tables made by earlier
    // ones; for example, step 2 adds columns to the customer table created in step 1.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Creates customer with only its first columns. Later steps add the rest, so the end result
      // matches the table in create().
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """
            |CREATE TABLE customer (
            |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |    phone TEXT NOT NULL UNIQUE,
            |    name TEXT NOT NULL DEFAULT '',
            |    note TEXT NOT NULL DEFAULT '',
            |    created_at INTEGER NOT NULL,
            |    updated_at INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        // In SQLite, a column added with REFERENCES must default to NULL while foreign keys are
        // enforced. That is why every added link column here is nullable and has no default.
        driver.execute(null, """ALTER TABLE bill ADD COLUMN customer_id INTEGER REFERENCES customer(id)""",
            0)
        driver.execute(null, """CREATE INDEX bill_customer ON bill(customer_id)""", 0)
        // The outbox triggers are added together with their tables, so rows inserted after the
        // upgrade are queued just as on a new file.
        driver.execute(null, """
            |CREATE TRIGGER outbox_customer_insert AFTER INSERT ON customer
            |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('customer', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER outbox_customer_update AFTER UPDATE ON customer
            |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('customer', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
            """.trimMargin(), 0)
        // SQLite only allows ADD COLUMN ... NOT NULL with a non-null DEFAULT. Existing rows take
        // that default, such as is_favorite 0 here.
        driver.execute(null, """ALTER TABLE menu_item ADD COLUMN is_favorite INTEGER NOT NULL DEFAULT 0""",
            0)
        driver.execute(null, """ALTER TABLE menu_item ADD COLUMN num_code TEXT""", 0)
        driver.execute(null, """ALTER TABLE bill_item ADD COLUMN options_key TEXT NOT NULL DEFAULT ''""",
            0)
        driver.execute(null, """
            |CREATE TABLE menu_variant (
            |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |    menu_item_id INTEGER NOT NULL REFERENCES menu_item(id),
            |    name TEXT NOT NULL,
            |    price_paise INTEGER NOT NULL,
            |    sort_order INTEGER NOT NULL DEFAULT 0,
            |    active INTEGER NOT NULL DEFAULT 1
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE menu_addon_group (
            |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |    menu_item_id INTEGER NOT NULL REFERENCES menu_item(id),
            |    name TEXT NOT NULL,
            |    min_select INTEGER NOT NULL DEFAULT 0,
            |    max_select INTEGER NOT NULL DEFAULT 0,
            |    sort_order INTEGER NOT NULL DEFAULT 0,
            |    active INTEGER NOT NULL DEFAULT 1
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE menu_addon (
            |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |    menu_item_id INTEGER NOT NULL REFERENCES menu_item(id),
            |    group_id INTEGER NOT NULL REFERENCES menu_addon_group(id),
            |    name TEXT NOT NULL,
            |    price_paise INTEGER NOT NULL,
            |    sort_order INTEGER NOT NULL DEFAULT 0,
            |    active INTEGER NOT NULL DEFAULT 1
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER outbox_menu_variant_insert AFTER INSERT ON menu_variant
            |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_variant', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER outbox_menu_variant_update AFTER UPDATE ON menu_variant
            |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_variant', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER outbox_menu_addon_insert AFTER INSERT ON menu_addon
            |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_addon', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER outbox_menu_addon_update AFTER UPDATE ON menu_addon
            |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_addon', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER outbox_menu_addon_group_insert AFTER INSERT ON menu_addon_group
            |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_addon_group', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER outbox_menu_addon_group_update AFTER UPDATE ON menu_addon_group
            |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_addon_group', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
            """.trimMargin(), 0)
        driver.execute(null, """ALTER TABLE dining_table ADD COLUMN area TEXT NOT NULL DEFAULT ''""",
            0)
        driver.execute(null, """ALTER TABLE bill ADD COLUMN printed_at INTEGER""", 0)
        driver.execute(null, """ALTER TABLE customer ADD COLUMN locality TEXT NOT NULL DEFAULT ''""",
            0)
      }
      // Version 2 to 3: extra customer fields, waiters, bill and item notes, and KOT ready time.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, """ALTER TABLE customer ADD COLUMN email TEXT NOT NULL DEFAULT ''""", 0)
        driver.execute(null, """ALTER TABLE customer ADD COLUMN birth_date TEXT""", 0)
        driver.execute(null, """ALTER TABLE customer ADD COLUMN anniversary TEXT""", 0)
        driver.execute(null, """ALTER TABLE customer ADD COLUMN no_updates INTEGER NOT NULL DEFAULT 0""",
            0)
        driver.execute(null, """ALTER TABLE customer ADD COLUMN is_favorite INTEGER NOT NULL DEFAULT 0""",
            0)
        driver.execute(null, """ALTER TABLE customer ADD COLUMN tags TEXT NOT NULL DEFAULT ''""", 0)
        // Created without note. The version 7 step adds that column.
        driver.execute(null, """
            |CREATE TABLE waiter (
            |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |    name TEXT NOT NULL,
            |    phone TEXT NOT NULL DEFAULT '',
            |    active INTEGER NOT NULL DEFAULT 1
            |)
            """.trimMargin(), 0)
        driver.execute(null, """ALTER TABLE bill ADD COLUMN covers INTEGER NOT NULL DEFAULT 0""", 0)
        driver.execute(null, """ALTER TABLE bill ADD COLUMN waiter_id INTEGER REFERENCES waiter(id)""",
            0)
        driver.execute(null, """
            |CREATE TRIGGER outbox_waiter_insert AFTER INSERT ON waiter
            |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('waiter', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER outbox_waiter_update AFTER UPDATE ON waiter
            |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('waiter', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
            """.trimMargin(), 0)
        driver.execute(null, """ALTER TABLE bill ADD COLUMN note TEXT NOT NULL DEFAULT ''""", 0)
        driver.execute(null, """ALTER TABLE kot ADD COLUMN ready_at INTEGER""", 0)
        // Without this, every KOT already in the file would keep a null ready_at and show as still
        // cooking. Marking them ready at their creation time treats them as served.
        driver.execute(null, """UPDATE kot SET ready_at = created_at""", 0)
        driver.execute(null, """ALTER TABLE bill_item ADD COLUMN note TEXT NOT NULL DEFAULT ''""", 0)
      }
      // Version 3 to 4: charges, tips, waivers, discounts, cash drawer and day end. Cash entries
      // get both their append-only triggers and their outbox triggers here.
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null, """ALTER TABLE menu_item ADD COLUMN open_price INTEGER NOT NULL DEFAULT 0""",
            0)
        driver.execute(null, """ALTER TABLE customer ADD COLUMN gstin TEXT NOT NULL DEFAULT ''""", 0)
        driver.execute(null, """ALTER TABLE bill ADD COLUMN delivery_charge_paise INTEGER NOT NULL DEFAULT 0""",
            0)
        driver.execute(null, """ALTER TABLE bill ADD COLUMN container_charge_paise INTEGER NOT NULL DEFAULT 0""",
            0)
        driver.execute(null, """ALTER TABLE bill ADD COLUMN tip_paise INTEGER NOT NULL DEFAULT 0""", 0)
        driver.execute(null, """ALTER TABLE bill ADD COLUMN waived_paise INTEGER NOT NULL DEFAULT 0""",
            0)
        driver.execute(null, """ALTER TABLE bill ADD COLUMN complimentary INTEGER NOT NULL DEFAULT 0""",
            0)
        driver.execute(null, """ALTER TABLE bill ADD COLUMN settled_by TEXT""", 0)
        driver.execute(null, """ALTER TABLE payment ADD COLUMN gateway TEXT NOT NULL DEFAULT ''""", 0)
        driver.execute(null, """ALTER TABLE payment ADD COLUMN note TEXT NOT NULL DEFAULT ''""", 0)
        driver.execute(null, """ALTER TABLE app_user ADD COLUMN max_discount_bp INTEGER NOT NULL DEFAULT 0""",
            0)
        driver.execute(null, """
            |CREATE TABLE bill_discount (
            |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |    bill_id INTEGER NOT NULL REFERENCES bill(id),
            |    scope TEXT NOT NULL,
            |    target_id INTEGER,
            |    kind TEXT NOT NULL,
            |    value INTEGER NOT NULL,
            |    amount_paise INTEGER NOT NULL,
            |    reason TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE cash_entry (
            |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |    at INTEGER NOT NULL,
            |    type TEXT NOT NULL,
            |    amount_paise INTEGER NOT NULL,
            |    note TEXT NOT NULL DEFAULT '',
            |    actor TEXT NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE day_end (
            |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |    business_date TEXT NOT NULL UNIQUE,
            |    closed_at INTEGER NOT NULL,
            |    closed_by TEXT NOT NULL,
            |    bills INTEGER NOT NULL,
            |    net_sales_paise INTEGER NOT NULL,
            |    cash_expected_paise INTEGER NOT NULL,
            |    cash_counted_paise INTEGER,
            |    note TEXT NOT NULL DEFAULT ''
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER cash_entry_no_update BEFORE UPDATE ON cash_entry
            |BEGIN SELECT RAISE(ABORT, 'cash entries are append-only'); END
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER cash_entry_no_delete BEFORE DELETE ON cash_entry
            |BEGIN SELECT RAISE(ABORT, 'cash entries are append-only'); END
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER outbox_bill_discount_insert AFTER INSERT ON bill_discount
            |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('bill_discount', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER outbox_bill_discount_update AFTER UPDATE ON bill_discount
            |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('bill_discount', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER outbox_cash_entry_insert AFTER INSERT ON cash_entry
            |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('cash_entry', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER outbox_cash_entry_update AFTER UPDATE ON cash_entry
            |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('cash_entry', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER outbox_day_end_insert AFTER INSERT ON day_end
            |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('day_end', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TRIGGER outbox_day_end_update AFTER UPDATE ON day_end
            |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('day_end', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
            """.trimMargin(), 0)
      }
      // Version 4 to 5: per-customer prices only.
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null, """
            |CREATE TABLE customer_price (
            |    customer_id INTEGER NOT NULL REFERENCES customer(id),
            |    menu_item_id INTEGER NOT NULL REFERENCES menu_item(id),
            |    price_paise INTEGER NOT NULL,
            |    PRIMARY KEY (customer_id, menu_item_id)
            |)
            """.trimMargin(), 0)
      }
      // Version 5 to 6: online prices and aggregator fields. Existing bills get commission_bp 0
      // and an empty order id.
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(null, """ALTER TABLE menu_item ADD COLUMN online_price_paise INTEGER""", 0)
        driver.execute(null, """ALTER TABLE menu_variant ADD COLUMN online_price_paise INTEGER""", 0)
        driver.execute(null, """ALTER TABLE bill ADD COLUMN aggregator_order_id TEXT NOT NULL DEFAULT ''""",
            0)
        driver.execute(null, """ALTER TABLE bill ADD COLUMN commission_bp INTEGER NOT NULL DEFAULT 0""",
            0)
      }
      // Version 6 to 7: waiter notes.
      if (oldVersion <= 6 && newVersion > 6) {
        driver.execute(null, """ALTER TABLE waiter ADD COLUMN note TEXT NOT NULL DEFAULT ''""", 0)
      }
      // Version 7 to 8: pack sizes and option recipes. Existing inventory items get
      // pack_size_milli 0.
      if (oldVersion <= 7 && newVersion > 7) {
        driver.execute(null, """ALTER TABLE inventory_item ADD COLUMN pack_name TEXT NOT NULL DEFAULT ''""",
            0)
        driver.execute(null, """ALTER TABLE inventory_item ADD COLUMN pack_size_milli INTEGER NOT NULL DEFAULT 0""",
            0)
        driver.execute(null, """
            |CREATE TABLE option_recipe_line (
            |    menu_item_id INTEGER NOT NULL REFERENCES menu_item(id),
            |    option_kind TEXT NOT NULL,
            |    option_name TEXT NOT NULL,
            |    inventory_item_id INTEGER NOT NULL REFERENCES inventory_item(id),
            |    qty_milli INTEGER NOT NULL,
            |    PRIMARY KEY (menu_item_id, option_kind, option_name, inventory_item_id)
            |)
            """.trimMargin(), 0)
      }
      // Version 8 to 9: guest self orders. The tables match create() column for column.
      if (oldVersion <= 8 && newVersion > 8) {
        driver.execute(null, """
            |CREATE TABLE self_order (
            |    remote_id TEXT NOT NULL PRIMARY KEY,
            |    -- Null = the open QR (outside / in a car): it becomes a takeaway order.
            |    table_id INTEGER REFERENCES dining_table(id),
            |    table_name TEXT NOT NULL DEFAULT '',
            |    customer_name TEXT NOT NULL DEFAULT '',
            |    phone TEXT NOT NULL DEFAULT '',
            |    car_number TEXT NOT NULL DEFAULT '',
            |    car_colour TEXT NOT NULL DEFAULT '',
            |    spot TEXT NOT NULL DEFAULT '',
            |    note TEXT NOT NULL DEFAULT '',
            |    total_paise INTEGER NOT NULL DEFAULT 0,
            |    -- NEW, ACCEPTED, REJECTED.
            |    status TEXT NOT NULL DEFAULT 'NEW',
            |    reason TEXT NOT NULL DEFAULT '',
            |    bill_id INTEGER REFERENCES bill(id),
            |    created_at INTEGER NOT NULL,
            |    handled_at INTEGER,
            |    handled_by TEXT NOT NULL DEFAULT '',
            |    -- 1 = the cloud knows the ACCEPTED / REJECTED status (the guest's phone shows it).
            |    reported INTEGER NOT NULL DEFAULT 0
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE self_order_line (
            |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |    remote_id TEXT NOT NULL REFERENCES self_order(remote_id),
            |    menu_item_id INTEGER NOT NULL,
            |    variant_id INTEGER,
            |    -- Add-on ids, comma separated ("71,72").
            |    addon_ids TEXT NOT NULL DEFAULT '',
            |    qty INTEGER NOT NULL,
            |    name TEXT NOT NULL,
            |    unit_price_paise INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
      }
      // Version 9 to 10: customer receipts and promise dates. The index is created right after its
      // table, and payment.receipt_id is nullable, so existing payments stay unlinked.
      if (oldVersion <= 9 && newVersion > 9) {
        driver.execute(null, """
            |CREATE TABLE customer_receipt (
            |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |    customer_id INTEGER NOT NULL REFERENCES customer(id),
            |    -- Money received (CASH / UPI / CARD / OTHER).
            |    amount_paise INTEGER NOT NULL,
            |    mode TEXT NOT NULL,
            |    -- The part that paid no order: kept as the customer's advance and used on the next udhaar order.
            |    advance_paise INTEGER NOT NULL DEFAULT 0,
            |    note TEXT NOT NULL DEFAULT '',
            |    created_at INTEGER NOT NULL,
            |    created_by TEXT NOT NULL DEFAULT ''
            |)
            """.trimMargin(), 0)
        driver.execute(null,
            """CREATE INDEX customer_receipt_customer ON customer_receipt(customer_id, created_at)""",
            0)
        driver.execute(null,
            """ALTER TABLE payment ADD COLUMN receipt_id INTEGER REFERENCES customer_receipt(id)""", 0)
        driver.execute(null, """ALTER TABLE customer ADD COLUMN promise_date TEXT""", 0)
        driver.execute(null, """ALTER TABLE customer ADD COLUMN promise_note TEXT NOT NULL DEFAULT ''""",
            0)
      }
      // Last step (10 to 11). The next step goes after this one, and version must be raised to
      // match.
      if (oldVersion <= 10 && newVersion > 10) {
        driver.execute(null, """ALTER TABLE menu_item ADD COLUMN image TEXT""", 0)
      }
      return QueryResult.Unit
    }
  }
}
