/*
 * Defines the SQLite schema of the point-of-sale database and a transacter that hands out the
 * query object. create() builds every table, index and trigger at schema version 15 in one pass
 * for an empty file. migrate() moves an older file forward through numbered blocks in
 * migrateInternal, stopping at each AfterVersion callback so the callback sees the schema of its
 * own version. Triggers carry many of the rules: some abort deletes or updates on ledger tables,
 * some queue a sync_outbox row for each insert or update, and some rebuild JSON documents in
 * sync_doc, which in turn queue outbox rows. Two extension members on KClass<PosDatabase> expose
 * the schema and build a database from a driver.
 */
package com.pos.core.db.core

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.pos.core.db.PosDatabase
import com.pos.core.db.PosQueries
import kotlin.reflect.KClass

/**
 * Hands the same driver to TransacterImpl, which supplies transaction handling, and to PosQueries,
 * so queries and transactions go through one connection source. Constructing it runs no DDL: the
 * tables come from Schema.create or Schema.migrate, which receive the driver separately as an
 * argument.
 */
internal class PosDatabaseImpl(driver: SqlDriver) : TransacterImpl(driver), PosDatabase {
  /**
   * Built once per database object over the same driver as the transacter, so statements issued
   * through it can run inside transactions started on this database.
   */
  override val posQueries: PosQueries = PosQueries(driver)

  /**
   * Holds no state of its own: the driver is passed into each call, so one Schema object serves
   * any number of database files. It pairs a version number with the two ways of reaching it, a
   * direct build for an empty file and a stepwise upgrade for an older one.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Is one more than the highest block in migrateInternal: that block runs when oldVersion <= 14
    // and newVersion > 14, so a file at 14 lands on 15. A schema change needs three matching
    // edits: raise this number, add a block for the old number, and change create().
    override val version: Long
      get() = 15

    // Builds the final shape directly, so a new file never passes through the migration blocks.
    // Anything a migration block adds must also appear here, or new and upgraded files end up with
    // different tables. Each driver.execute call passes a null identifier, so the statement is not
    // cached, and 0, so no parameters are bound. Statements run in the order written; a failure
    // throws out of the loop and leaves the statements already run in place unless the caller
    // wrapped the call in a transaction.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // A plain key and value store with the key as primary key, so a second plain insert of the
      // same key fails. Only the keys named in doc_setting_insert and doc_setting_update, plus the
      // online.commission_bp. and loyalty. prefixes, are copied into sync_doc; every other key
      // stays local. No delete trigger exists, so removing a key leaves its last document in
      // sync_doc.
      driver.execute(null, """
          |CREATE TABLE setting (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // sort_order and active default to 0 and 1, so an insert that names only name gives an
      // active category with sort order 0. outbox_category_insert and outbox_category_update queue
      // each insert and update; there is no delete trigger on this table.
      driver.execute(null, """
          |CREATE TABLE category (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    name TEXT NOT NULL,
          |    sort_order INTEGER NOT NULL DEFAULT 0,
          |    active INTEGER NOT NULL DEFAULT 1
          |)
          """.trimMargin(), 0)
      // Money is held in whole paise, so price_paise 12000 is 120 rupees. tax_rate_bp is basis
      // points: the default 500 is 5%, which on 12000 paise comes to 600 paise.
      // price_includes_tax, active, is_favorite and open_price are 0 or 1 flags. updated_at has no
      // default, so every insert must supply it. Each insert and update queues an outbox row
      // through outbox_menu_item_insert and outbox_menu_item_update.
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
          |    image TEXT,
          |    -- HSN / SAC code for GST returns (restaurant service is usually 996331).
          |    hsn TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // Sizes of one menu item, each with its own price in paise. A null online_price_paise falls
      // back to price_paise.
      // Inserts and updates here queue an outbox row through outbox_menu_variant_*.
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
      // min_select and max_select both default to 0; the meaning of 0 is left to the code that
      // checks a chosen set of add-ons. Rows are queued for sync through
      // outbox_menu_addon_group_insert and outbox_menu_addon_group_update.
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
      // Carries menu_item_id as well as group_id, so the add-ons of one item can be listed without
      // joining menu_addon_group. price_paise has no default, so an add-on with no extra charge
      // must be inserted with 0 stated.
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
      // area defaults to the empty string, so tables inserted without an area all share one empty
      // heading. Inserts and updates are queued through outbox_dining_table_insert and
      // outbox_dining_table_update.
      driver.execute(null, """
          |CREATE TABLE dining_table (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    name TEXT NOT NULL,
          |    active INTEGER NOT NULL DEFAULT 1,
          |    -- Floor / section shown as a heading in the table view (Ground Floor, Terrace…).
          |    area TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // phone is UNIQUE, so a plain insert of a phone that already exists fails; a caller that
      // wants one row per phone must look it up or upsert. created_at and updated_at have no
      // default and must be supplied. birth_date, anniversary and promise_date are nullable TEXT,
      // while the other text fields default to the empty string, so a missing value reads as null
      // in those three and as '' elsewhere.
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
      // active defaults to 1, and the bill's waiter_id points here. Inserts and updates queue
      // outbox rows through outbox_waiter_insert and outbox_waiter_update.
      driver.execute(null, """
          |CREATE TABLE waiter (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    name TEXT NOT NULL,
          |    phone TEXT NOT NULL DEFAULT '',
          |    active INTEGER NOT NULL DEFAULT 1,
          |    note TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // bill_no is UNIQUE apart from id, so a second bill with the same number fails on insert.
      // Amounts are in paise and default to 0, and bill_closed_frozen locks them once status
      // leaves 'OPEN'. Worked with the rule in the waived_paise comment: total 52500 and tip 2000
      // need payments plus waived of 54500, for example 54000 cash and 500 waived. With
      // commission_bp 2500 on a total of 40000 the commission is 10000 paise.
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
      // Copies the name, unit price, tax rate and tax mode onto each line, so a later edit of
      // menu_item does not change lines already on a bill. A line with qty 3 at unit_price_paise
      // 15000 is 45000 paise before tax. kot refers to a table created later in this method;
      // SQLite resolves REFERENCES targets when rows are written, not when the table is created.
      // Deletes abort through bill_item_no_delete, so a line leaves a bill only through status and
      // void_reason.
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
      // kot_no has no unique constraint, so the numbering of KOTs is left to the code that inserts
      // them. ready_at stays null until set, and existing KOTs were filled in by the version 2 to
      // 3 step.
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
      // payment_no_update and payment_no_delete abort every change after insert, so a wrong
      // payment can only be offset by another row. receipt_id refers to customer_receipt, which is
      // created further down; as with bill_item.kot_id, SQLite accepts the forward reference.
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
      // Append-only: update and delete both abort. entity plus entity_id name the row that was
      // acted on.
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
      // Quantities in *_milli columns are thousandths of unit, so 1.5 kg is 1500 and
      // pack_size_milli 5000 is a 5-unit pack.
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
      // The composite primary key allows one row per menu item and ingredient, so a plain insert
      // of the same pair fails. qty_milli 250 is a quarter of the ingredient's unit. Every insert,
      // update and delete here rewrites the recipe document of the menu item in sync_doc through
      // the doc_recipe_line_* triggers.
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
      // The key includes option_kind and option_name, so the same ingredient can carry a different
      // quantity for each option of one item.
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
      // Append-only ledger: stock changes only by adding entries (stock_no_update,
      // stock_no_delete). With qty_milli 2500 and unit_cost_paise 4000, the entry is 2.5 units
      // costing 10000 paise.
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
          |    note TEXT,
          |    -- Purchase price per one unit (kg / l / pcs) in paise; 0 = not entered.
          |    unit_cost_paise INTEGER NOT NULL DEFAULT 0,
          |    -- Who it was bought from (purchases only).
          |    vendor_id INTEGER REFERENCES vendor(id)
          |)
          """.trimMargin(), 0)
      // created_at has no default and must be supplied. Inserts and updates are queued through
      // outbox_vendor_insert and outbox_vendor_update.
      driver.execute(null, """
          |CREATE TABLE vendor (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    name TEXT NOT NULL,
          |    phone TEXT NOT NULL DEFAULT '',
          |    active INTEGER NOT NULL DEFAULT 1,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Append-only through vendor_payment_no_update and vendor_payment_no_delete. Because updates
      // always abort, only outbox_vendor_payment_insert is created for this table.
      driver.execute(null, """
          |CREATE TABLE vendor_payment (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    vendor_id INTEGER NOT NULL REFERENCES vendor(id),
          |    amount_paise INTEGER NOT NULL,
          |    mode TEXT NOT NULL,
          |    note TEXT NOT NULL DEFAULT '',
          |    created_at INTEGER NOT NULL,
          |    created_by TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // name is UNIQUE, so a second user with the same name fails on insert. max_discount_bp 1000
      // allows 10%, which is 8000 paise on a subtotal of 80000.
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
      // reason is NOT NULL with no default, so every discount row must carry one. value and
      // amount_paise are stored side by side, so the paise figure recorded for a discount is read
      // back as written. Inserts and updates queue outbox rows through outbox_bill_discount_insert
      // and outbox_bill_discount_update.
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
      // Append-only through cash_entry_no_update and cash_entry_no_delete. type and amount_paise
      // carry no check constraint, so the sign and meaning of an amount are up to the inserting
      // code. Each insert is queued by outbox_cash_entry_insert.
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
      // business_date is UNIQUE, so a given date can be closed only once. A second insert for that
      // date fails.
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
      // The composite key allows one special price per customer and menu item. Every insert,
      // update and delete rebuilds the whole price list of that customer as the sync_doc row keyed
      // 'prices:' plus the customer id.
      driver.execute(null, """
          |CREATE TABLE customer_price (
          |    customer_id INTEGER NOT NULL REFERENCES customer(id),
          |    menu_item_id INTEGER NOT NULL REFERENCES menu_item(id),
          |    price_paise INTEGER NOT NULL,
          |    PRIMARY KEY (customer_id, menu_item_id)
          |)
          """.trimMargin(), 0)
      // repeat_weekday and last_run are nullable. No outbox trigger is made for this table, so
      // campaigns are not queued in sync_outbox.
      driver.execute(null, """
          |CREATE TABLE wa_campaign (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    message TEXT NOT NULL,
          |    audience TEXT NOT NULL,
          |    -- 1 (Monday) .. 7 (Sunday): queued again every week on that day; null = once.
          |    repeat_weekday INTEGER,
          |    -- yyyy-mm-dd of the last day it was queued.
          |    last_run TEXT,
          |    active INTEGER NOT NULL DEFAULT 1,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // dedupe_key is UNIQUE, so a plain insert of a message whose key already exists fails, while
      // an INSERT OR IGNORE would skip it. campaign_id and customer_id carry no REFERENCES clause.
      // No outbox trigger is made for this table.
      driver.execute(null, """
          |CREATE TABLE wa_message (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    -- CAMPAIGN / BIRTHDAY / ANNIVERSARY
          |    kind TEXT NOT NULL,
          |    campaign_id INTEGER,
          |    customer_id INTEGER,
          |    phone TEXT NOT NULL,
          |    body TEXT NOT NULL,
          |    -- PENDING / SENT / FAILED
          |    status TEXT NOT NULL DEFAULT 'PENDING',
          |    tries INTEGER NOT NULL DEFAULT 0,
          |    error TEXT NOT NULL DEFAULT '',
          |    -- One message per customer per campaign run / per wish and year.
          |    dedupe_key TEXT NOT NULL UNIQUE,
          |    created_at INTEGER NOT NULL,
          |    sent_at INTEGER
          |)
          """.trimMargin(), 0)
      // Worked with the advance_paise rule: a receipt of 100000 that settles two orders of 40000
      // and 30000 leaves advance_paise 30000. Payments that a receipt settled point back here
      // through payment.receipt_id. Inserts and updates are queued through
      // outbox_customer_receipt_insert and outbox_customer_receipt_update.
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
      // remote_id is a text primary key supplied by the inserting code, not an AUTOINCREMENT
      // integer, so a second insert with the same remote_id fails. bill_id stays null until the
      // order is linked to a bill. No outbox trigger is made for this table.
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
      // menu_item_id and variant_id have no REFERENCES clause, so a line can name an item id that
      // the local menu does not hold. unit_price_paise is stored on the line, so a line of qty 2
      // at 15000 counts 30000 paise regardless of current menu prices.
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
      // Gets a new row on every insert or update of a synced table. Nothing is deduplicated, so a
      // row updated three times is queued three times. Because trigger writes belong to the same
      // statement, an outbox row rolls back together with the change that made it.
      driver.execute(null, """
          |CREATE TABLE sync_outbox (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    table_name TEXT NOT NULL,
          |    row_id INTEGER NOT NULL,
          |    changed_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Holds one row per doc_key. The doc_* triggers write here with INSERT OR REPLACE, which on
      // a clash with the UNIQUE doc_key deletes the old row and inserts a new one; since id is not
      // given, the new row gets a fresh AUTOINCREMENT id and fires outbox_sync_doc_insert, so each
      // rewrite reaches the outbox under a new row_id.
      driver.execute(null, """
          |CREATE TABLE sync_doc (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    doc_key TEXT NOT NULL UNIQUE,
          |    body TEXT NOT NULL,
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Leads with status and then id, so finding messages of one status in id order reads the
      // index in order instead of sorting the table.
      driver.execute(null, """
          |CREATE INDEX wa_message_status ON wa_message(status, id)
          """.trimMargin(), 0)
      // Matches a lookup of one customer's receipts ordered or filtered by created_at.
      driver.execute(null, """
          |CREATE INDEX customer_receipt_customer ON customer_receipt(customer_id, created_at)
          """.trimMargin(), 0)
      // Matches reading the ledger of one inventory item over a time range, which is how a stock
      // level summed from stock_entry rows can be restricted to one item.
      driver.execute(null, """
          |CREATE INDEX stock_entry_item_at ON stock_entry(inventory_item_id, at)
          """.trimMargin(), 0)
      // Supports filtering bills by creation time, such as the bills of one business day.
      driver.execute(null, """
          |CREATE INDEX bill_created_at ON bill(created_at)
          """.trimMargin(), 0)
      // Supports finding the bills of one customer; customer_id is nullable, so bills without a
      // customer are all indexed under null.
      driver.execute(null, """
          |CREATE INDEX bill_customer ON bill(customer_id)
          """.trimMargin(), 0)
      // RAISE(ABORT) fails the DELETE statement and undoes its changes, so a bill can only leave
      // use through its status.
      // RAISE(ABORT) undoes only the failing statement and surfaces as an error to the caller.
      // Earlier statements in an open transaction stay until that transaction is rolled back.
      driver.execute(null, """
          |CREATE TRIGGER bill_no_delete BEFORE DELETE ON bill
          |BEGIN SELECT RAISE(ABORT, 'bills cannot be deleted; cancel with a reason'); END
          """.trimMargin(), 0)
      // Deletes abort; a line that should no longer count is changed through its status and
      // void_reason instead.
      driver.execute(null, """
          |CREATE TRIGGER bill_item_no_delete BEFORE DELETE ON bill_item
          |BEGIN SELECT RAISE(ABORT, 'bill items cannot be deleted; void with a reason'); END
          """.trimMargin(), 0)
      // Together with payment_no_update below, makes payment rows permanent once inserted.
      driver.execute(null, """
          |CREATE TRIGGER payment_no_delete BEFORE DELETE ON payment
          |BEGIN SELECT RAISE(ABORT, 'payments cannot be deleted'); END
          """.trimMargin(), 0)
      // Because this BEFORE trigger aborts, the AFTER UPDATE outbox trigger on payment is never
      // reached by a successful update.
      driver.execute(null, """
          |CREATE TRIGGER payment_no_update BEFORE UPDATE ON payment
          |BEGIN SELECT RAISE(ABORT, 'payments cannot be changed'); END
          """.trimMargin(), 0)
      // Runs before the row is changed, so the abort leaves the original audit row untouched.
      driver.execute(null, """
          |CREATE TRIGGER audit_no_update BEFORE UPDATE ON audit_log
          |BEGIN SELECT RAISE(ABORT, 'audit log is append-only'); END
          """.trimMargin(), 0)
      // Same guard for deletes, making audit_log insert-only.
      driver.execute(null, """
          |CREATE TRIGGER audit_no_delete BEFORE DELETE ON audit_log
          |BEGIN SELECT RAISE(ABORT, 'audit log is append-only'); END
          """.trimMargin(), 0)
      // Corrections to stock go in as new entries; any UPDATE or DELETE on stock_entry aborts.
      // Corrections go in as a new stock_entry of type ADJUSTMENT.
      driver.execute(null, """
          |CREATE TRIGGER stock_no_update BEFORE UPDATE ON stock_entry
          |BEGIN SELECT RAISE(ABORT, 'stock ledger is append-only; add an ADJUSTMENT'); END
          """.trimMargin(), 0)
      // Companion to stock_no_update: no delete of a ledger row can succeed, so summed stock
      // levels only change through new entries.
      driver.execute(null, """
          |CREATE TRIGGER stock_no_delete BEFORE DELETE ON stock_entry
          |BEGIN SELECT RAISE(ABORT, 'stock ledger is append-only; add an ADJUSTMENT'); END
          """.trimMargin(), 0)
      // UPDATE OF fires whenever one of the listed columns appears in the SET list, even if its
      // value is unchanged, so setting total_paise to its own value on a closed bill still aborts.
      // The check reads old.status, so one statement that moves a bill from 'OPEN' to another
      // status and writes the amounts at the same time passes. Columns outside the list, such as
      // printed_at or note, stay editable after closing.
      driver.execute(null, """
          |CREATE TRIGGER bill_closed_frozen BEFORE UPDATE OF subtotal_paise, discount_paise, tax_paise, round_off_paise, total_paise ON bill
          |WHEN old.status <> 'OPEN'
          |BEGIN SELECT RAISE(ABORT, 'closed bill amounts are frozen'); END
          """.trimMargin(), 0)
      // Each outbox trigger stores the table name, the row's id and a millisecond timestamp.
      // strftime('%s','now') gives whole seconds as text, so the cast and multiply turn 1700000000
      // into 1700000000000 and the last three digits are always 000. 'now' stays the same within
      // one statement, so all rows queued by one statement share a timestamp.
      driver.execute(null, """
          |CREATE TRIGGER outbox_category_insert AFTER INSERT ON category
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('category', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_category_update AFTER UPDATE ON category
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('category', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Fires on every update, including ones that change nothing visible, so each UPDATE
      // statement on menu_item adds one outbox row per row it touches.
      driver.execute(null, """
          |CREATE TRIGGER outbox_menu_item_insert AFTER INSERT ON menu_item
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_item', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_menu_item_update AFTER UPDATE ON menu_item
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_item', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_dining_table_insert AFTER INSERT ON dining_table
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('dining_table', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_dining_table_update AFTER UPDATE ON dining_table
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('dining_table', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Queues a bill when it is opened; its later changes are queued by outbox_bill_update.
      driver.execute(null, """
          |CREATE TRIGGER outbox_bill_insert AFTER INSERT ON bill
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('bill', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Every update of a bill, whether totals, status or printed_at, adds a row, so one bill is
      // queued many times over its life and the reader sees them in id order.
      driver.execute(null, """
          |CREATE TRIGGER outbox_bill_update AFTER UPDATE ON bill
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('bill', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Queues each new bill line under table_name 'bill_item' with the line's own id.
      driver.execute(null, """
          |CREATE TRIGGER outbox_bill_item_insert AFTER INSERT ON bill_item
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('bill_item', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_bill_item_update AFTER UPDATE ON bill_item
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('bill_item', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Queues each new KOT; setting ready_at later is queued by outbox_kot_update.
      driver.execute(null, """
          |CREATE TRIGGER outbox_kot_insert AFTER INSERT ON kot
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('kot', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_kot_update AFTER UPDATE ON kot
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('kot', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Payments are insert-only, so this insert trigger queues each payment exactly once.
      driver.execute(null, """
          |CREATE TRIGGER outbox_payment_insert AFTER INSERT ON payment
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('payment', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_payment_update AFTER UPDATE ON payment
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('payment', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_audit_log_insert AFTER INSERT ON audit_log
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('audit_log', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_audit_log_update AFTER UPDATE ON audit_log
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('audit_log', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Queues inventory items on insert; edits of unit, pack or low stock level are queued by the
      // update trigger that follows.
      driver.execute(null, """
          |CREATE TRIGGER outbox_inventory_item_insert AFTER INSERT ON inventory_item
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('inventory_item', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_inventory_item_update AFTER UPDATE ON inventory_item
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('inventory_item', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Stock rows are insert-only, so each ledger entry is queued once, here.
      driver.execute(null, """
          |CREATE TRIGGER outbox_stock_entry_insert AFTER INSERT ON stock_entry
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('stock_entry', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_stock_entry_update AFTER UPDATE ON stock_entry
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('stock_entry', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Queues new sizes of a menu item under table_name 'menu_variant'.
      driver.execute(null, """
          |CREATE TRIGGER outbox_menu_variant_insert AFTER INSERT ON menu_variant
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_variant', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_menu_variant_update AFTER UPDATE ON menu_variant
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_variant', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Queues new add-on groups; the add-ons inside them are queued separately through
      // outbox_menu_addon_*.
      driver.execute(null, """
          |CREATE TRIGGER outbox_menu_addon_group_insert AFTER INSERT ON menu_addon_group
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_addon_group', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_menu_addon_group_update AFTER UPDATE ON menu_addon_group
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_addon_group', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_menu_addon_insert AFTER INSERT ON menu_addon
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_addon', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_menu_addon_update AFTER UPDATE ON menu_addon
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('menu_addon', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Queues new waiters; edits are queued by outbox_waiter_update.
      driver.execute(null, """
          |CREATE TRIGGER outbox_waiter_insert AFTER INSERT ON waiter
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('waiter', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_waiter_update AFTER UPDATE ON waiter
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('waiter', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Queues each new customer; edits such as promise_date or tags are queued by
      // outbox_customer_update.
      driver.execute(null, """
          |CREATE TRIGGER outbox_customer_insert AFTER INSERT ON customer
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('customer', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_customer_update AFTER UPDATE ON customer
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('customer', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Runs before the write, so an attempted update leaves the cash entry as it was and reports
      // an error to the caller.
      driver.execute(null, """
          |CREATE TRIGGER cash_entry_no_update BEFORE UPDATE ON cash_entry
          |BEGIN SELECT RAISE(ABORT, 'cash entries are append-only'); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER cash_entry_no_delete BEFORE DELETE ON cash_entry
          |BEGIN SELECT RAISE(ABORT, 'cash entries are append-only'); END
          """.trimMargin(), 0)
      // Queues each discount row under table_name 'bill_discount'.
      driver.execute(null, """
          |CREATE TRIGGER outbox_bill_discount_insert AFTER INSERT ON bill_discount
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('bill_discount', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_bill_discount_update AFTER UPDATE ON bill_discount
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('bill_discount', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Cash entries are insert-only, so this trigger queues each one exactly once.
      driver.execute(null, """
          |CREATE TRIGGER outbox_cash_entry_insert AFTER INSERT ON cash_entry
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('cash_entry', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_cash_entry_update AFTER UPDATE ON cash_entry
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('cash_entry', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // business_date is UNIQUE, so a day is queued here at most once through insert.
      driver.execute(null, """
          |CREATE TRIGGER outbox_day_end_insert AFTER INSERT ON day_end
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('day_end', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_day_end_update AFTER UPDATE ON day_end
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('day_end', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Queues each customer receipt; the payments it settled are queued by their own payment
      // trigger.
      driver.execute(null, """
          |CREATE TRIGGER outbox_customer_receipt_insert AFTER INSERT ON customer_receipt
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('customer_receipt', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_customer_receipt_update AFTER UPDATE ON customer_receipt
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('customer_receipt', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Queues vendors on insert; edits are queued by outbox_vendor_update.
      driver.execute(null, """
          |CREATE TRIGGER outbox_vendor_insert AFTER INSERT ON vendor
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('vendor', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_vendor_update AFTER UPDATE ON vendor
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('vendor', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_vendor_payment_insert AFTER INSERT ON vendor_payment
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('vendor_payment', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // vendor_payment rows are insert-only; together with the delete guard below, a wrong payment
      // can only be offset by another row.
      driver.execute(null, """
          |CREATE TRIGGER vendor_payment_no_update BEFORE UPDATE ON vendor_payment
          |BEGIN SELECT RAISE(ABORT, 'vendor payments cannot be changed'); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER vendor_payment_no_delete BEFORE DELETE ON vendor_payment
          |BEGIN SELECT RAISE(ABORT, 'vendor payments cannot be deleted'); END
          """.trimMargin(), 0)
      // Rebuilds the whole recipe document of the item after each insert. The key is 'recipe:'
      // plus abs(menu_item_id), so item 7 gives 'recipe:7'. The body is {"base":[[inventory id,
      // qty_milli],...],"options":[[kind, name, inventory id, qty_milli],...]}; json() keeps each
      // subquery result as a JSON array rather than a quoted string. With flour 3 at 200 and sugar
      // 5 at 50 the body is {"base":[[3,200],[5,50]],"options":[]}. No ORDER BY is given, so array
      // order is whatever SQLite returns.
      driver.execute(null, """
          |CREATE TRIGGER doc_recipe_line_insert AFTER INSERT ON recipe_line
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('recipe:' || abs(new.menu_item_id), json_object('base', json((SELECT json_group_array(json_array(abs(inventory_item_id), qty_milli)) FROM recipe_line WHERE menu_item_id = new.menu_item_id)), 'options', json((SELECT json_group_array(json_array(option_kind, option_name, abs(inventory_item_id), qty_milli)) FROM option_recipe_line WHERE menu_item_id = new.menu_item_id))), CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Rebuilds only the document of new.menu_item_id, so an update that moves a line to another
      // item rewrites the document of the item it moved to.
      driver.execute(null, """
          |CREATE TRIGGER doc_recipe_line_update AFTER UPDATE ON recipe_line
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('recipe:' || abs(new.menu_item_id), json_object('base', json((SELECT json_group_array(json_array(abs(inventory_item_id), qty_milli)) FROM recipe_line WHERE menu_item_id = new.menu_item_id)), 'options', json((SELECT json_group_array(json_array(option_kind, option_name, abs(inventory_item_id), qty_milli)) FROM option_recipe_line WHERE menu_item_id = new.menu_item_id))), CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Reads old because no new row exists on delete. After the last recipe line of an item is
      // deleted, json_group_array over no rows gives [], so the document remains with an empty
      // base array rather than being removed.
      driver.execute(null, """
          |CREATE TRIGGER doc_recipe_line_delete AFTER DELETE ON recipe_line
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('recipe:' || abs(old.menu_item_id), json_object('base', json((SELECT json_group_array(json_array(abs(inventory_item_id), qty_milli)) FROM recipe_line WHERE menu_item_id = old.menu_item_id)), 'options', json((SELECT json_group_array(json_array(option_kind, option_name, abs(inventory_item_id), qty_milli)) FROM option_recipe_line WHERE menu_item_id = old.menu_item_id))), CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Option lines write to the same 'recipe:' key as base lines, so base and option changes of
      // one item share a single document and each rewrite carries both arrays.
      driver.execute(null, """
          |CREATE TRIGGER doc_option_recipe_line_insert AFTER INSERT ON option_recipe_line
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('recipe:' || abs(new.menu_item_id), json_object('base', json((SELECT json_group_array(json_array(abs(inventory_item_id), qty_milli)) FROM recipe_line WHERE menu_item_id = new.menu_item_id)), 'options', json((SELECT json_group_array(json_array(option_kind, option_name, abs(inventory_item_id), qty_milli)) FROM option_recipe_line WHERE menu_item_id = new.menu_item_id))), CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Like doc_recipe_line_update, rebuilds only the document of new.menu_item_id.
      driver.execute(null, """
          |CREATE TRIGGER doc_option_recipe_line_update AFTER UPDATE ON option_recipe_line
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('recipe:' || abs(new.menu_item_id), json_object('base', json((SELECT json_group_array(json_array(abs(inventory_item_id), qty_milli)) FROM recipe_line WHERE menu_item_id = new.menu_item_id)), 'options', json((SELECT json_group_array(json_array(option_kind, option_name, abs(inventory_item_id), qty_milli)) FROM option_recipe_line WHERE menu_item_id = new.menu_item_id))), CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Uses old.menu_item_id; removing the last option line leaves the document with "options":[]
      // and whatever base lines remain.
      driver.execute(null, """
          |CREATE TRIGGER doc_option_recipe_line_delete AFTER DELETE ON option_recipe_line
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('recipe:' || abs(old.menu_item_id), json_object('base', json((SELECT json_group_array(json_array(abs(inventory_item_id), qty_milli)) FROM recipe_line WHERE menu_item_id = old.menu_item_id)), 'options', json((SELECT json_group_array(json_array(option_kind, option_name, abs(inventory_item_id), qty_milli)) FROM option_recipe_line WHERE menu_item_id = old.menu_item_id))), CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // The body is the array alone, with no wrapping object. Customer 4 with item 12 at 9000 and
      // item 15 at 4500 gives key 'prices:4' and body [[12,9000],[15,4500]], in no set order.
      driver.execute(null, """
          |CREATE TRIGGER doc_customer_price_insert AFTER INSERT ON customer_price
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('prices:' || abs(new.customer_id), json((SELECT json_group_array(json_array(abs(menu_item_id), price_paise)) FROM customer_price WHERE customer_id = new.customer_id)), CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Rebuilds the list of new.customer_id only, so a row moved to another customer rewrites
      // that customer's document.
      driver.execute(null, """
          |CREATE TRIGGER doc_customer_price_update AFTER UPDATE ON customer_price
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('prices:' || abs(new.customer_id), json((SELECT json_group_array(json_array(abs(menu_item_id), price_paise)) FROM customer_price WHERE customer_id = new.customer_id)), CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // When a customer's last special price is deleted, the document remains with body [].
      driver.execute(null, """
          |CREATE TRIGGER doc_customer_price_delete AFTER DELETE ON customer_price
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('prices:' || abs(old.customer_id), json((SELECT json_group_array(json_array(abs(menu_item_id), price_paise)) FROM customer_price WHERE customer_id = old.customer_id)), CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // The WHEN clause is checked per row, so only the listed keys and the two prefixes produce a
      // document. The key 'outlet.name' becomes doc_key 'setting:outlet.name', and the body is the
      // raw value text, not JSON.
      driver.execute(null, """
          |CREATE TRIGGER doc_setting_insert AFTER INSERT ON setting WHEN new.key IN ('outlet.name', 'outlet.address', 'outlet.phone', 'outlet.gstin', 'outlet.fssai', 'outlet.gst_mode', 'bill.footer', 'bill.brand') OR new.key LIKE 'online.commission_bp.%' OR new.key LIKE 'loyalty.%'
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('setting:' || new.key, new.value, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Same filter and body as the insert trigger; an update of a key outside the filter changes
      // nothing in sync_doc.
      driver.execute(null, """
          |CREATE TRIGGER doc_setting_update AFTER UPDATE ON setting WHEN new.key IN ('outlet.name', 'outlet.address', 'outlet.phone', 'outlet.gstin', 'outlet.fssai', 'outlet.gst_mode', 'bill.footer', 'bill.brand') OR new.key LIKE 'online.commission_bp.%' OR new.key LIKE 'loyalty.%'
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('setting:' || new.key, new.value, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Fires for writes made by the doc_* triggers as well, since SQLite lets one table's trigger
      // set off another table's trigger, so a recipe change reaches sync_outbox through sync_doc.
      driver.execute(null, """
          |CREATE TRIGGER outbox_sync_doc_insert AFTER INSERT ON sync_doc
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('sync_doc', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Fires only on a plain UPDATE of sync_doc; the doc_* triggers use INSERT OR REPLACE, which
      // replaces the row and so fires the insert trigger instead.
      driver.execute(null, """
          |CREATE TRIGGER outbox_sync_doc_update AFTER UPDATE ON sync_doc
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('sync_doc', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Queues each new user row under table_name 'app_user'; edits are queued by
      // outbox_app_user_update.
      driver.execute(null, """
          |CREATE TRIGGER outbox_app_user_insert AFTER INSERT ON app_user
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('app_user', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_app_user_update AFTER UPDATE ON app_user
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('app_user', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Returns the Unit result that SqlSchema expects for a synchronous driver.
      return QueryResult.Unit
    }

    // Runs each numbered block k whose guard oldVersion <= k && newVersion > k holds, so the
    // half-open range from oldVersion to newVersion picks the steps. A call with (3, 6) runs
    // blocks 3, 4 and 5; a call with (6, 6) runs none. Blocks are in ascending order, so a later
    // block can rely on what an earlier one made, such as block 9 adding payment.receipt_id after
    // creating customer_receipt. Running a block twice fails on its CREATE statements, except
    // block 14.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Creates customer with only its first six columns; blocks 2, 3, 9 and others add the rest,
      // so after every block the table matches create().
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
      // SQLite lets ADD COLUMN carry a REFERENCES clause only when the column's default is NULL,
      // which holds here because no default is given; existing bills get a null customer_id.
      driver.execute(null, """
          |ALTER TABLE bill ADD COLUMN customer_id INTEGER REFERENCES customer(id)
          """.trimMargin(), 0)
      // Built after the column exists, since an index on a missing column would fail.
      driver.execute(null, """
          |CREATE INDEX bill_customer ON bill(customer_id)
          """.trimMargin(), 0)
      // Made in the same block as the table, so customers inserted after this step are queued from
      // the start.
      driver.execute(null, """
          |CREATE TRIGGER outbox_customer_insert AFTER INSERT ON customer
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('customer', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_customer_update AFTER UPDATE ON customer
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('customer', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // SQLite requires a non-null default when ADD COLUMN declares NOT NULL; the default 0 fills
      // every existing menu item.
      driver.execute(null, """
          |ALTER TABLE menu_item ADD COLUMN is_favorite INTEGER NOT NULL DEFAULT 0
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE menu_item ADD COLUMN num_code TEXT
          """.trimMargin(), 0)
      // Existing bill lines get an empty options_key, so they all carry the same empty key.
      driver.execute(null, """
          |ALTER TABLE bill_item ADD COLUMN options_key TEXT NOT NULL DEFAULT ''
          """.trimMargin(), 0)
      // Created without online_price_paise; block 5 adds that column.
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
      // Existing tables get an empty area.
      driver.execute(null, """
          |ALTER TABLE dining_table ADD COLUMN area TEXT NOT NULL DEFAULT ''
          """.trimMargin(), 0)
      // Nullable with no default, so bills that existed before this step have no printed time.
      driver.execute(null, """
          |ALTER TABLE bill ADD COLUMN printed_at INTEGER
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE customer ADD COLUMN locality TEXT NOT NULL DEFAULT ''
          """.trimMargin(), 0)
      }
      // Step 2 to 3.
      // Version 2 to 3: extra customer fields, waiters, bill and item notes, and KOT ready time.
      if (oldVersion <= 2 && newVersion > 2) {
      // Existing customers get an empty email; the NOT NULL column needs the default for ADD
      // COLUMN to succeed.
      driver.execute(null, """
          |ALTER TABLE customer ADD COLUMN email TEXT NOT NULL DEFAULT ''
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE customer ADD COLUMN birth_date TEXT
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE customer ADD COLUMN anniversary TEXT
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE customer ADD COLUMN no_updates INTEGER NOT NULL DEFAULT 0
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE customer ADD COLUMN is_favorite INTEGER NOT NULL DEFAULT 0
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE customer ADD COLUMN tags TEXT NOT NULL DEFAULT ''
          """.trimMargin(), 0)
      // Created without note; block 6 adds it, so after all blocks the table matches create().
      driver.execute(null, """
          |CREATE TABLE waiter (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    name TEXT NOT NULL,
          |    phone TEXT NOT NULL DEFAULT '',
          |    active INTEGER NOT NULL DEFAULT 1
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE bill ADD COLUMN covers INTEGER NOT NULL DEFAULT 0
          """.trimMargin(), 0)
      // Nullable with no default, as SQLite requires for an added column with a REFERENCES clause;
      // existing bills get no waiter.
      driver.execute(null, """
          |ALTER TABLE bill ADD COLUMN waiter_id INTEGER REFERENCES waiter(id)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_waiter_insert AFTER INSERT ON waiter
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('waiter', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_waiter_update AFTER UPDATE ON waiter
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('waiter', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE bill ADD COLUMN note TEXT NOT NULL DEFAULT ''
          """.trimMargin(), 0)
      // Added as nullable, so every existing KOT starts with a null ready time.
      driver.execute(null, """
          |ALTER TABLE kot ADD COLUMN ready_at INTEGER
          """.trimMargin(), 0)
      // Copies created_at into ready_at for every KOT present at upgrade time, so KOTs from before
      // this step do not read as still cooking. KOTs inserted afterwards start with ready_at null.
      driver.execute(null, """
          |UPDATE kot SET ready_at = created_at
          """.trimMargin(), 0)
      // Existing bill lines get an empty note.
      driver.execute(null, """
          |ALTER TABLE bill_item ADD COLUMN note TEXT NOT NULL DEFAULT ''
          """.trimMargin(), 0)
      }
      // Step 3 to 4. It adds the settlement columns on bill and the cash tables. The new
      // cash_entry rows are append-only, just as in create().
      // Version 3 to 4: charges, tips, waivers, discounts, cash drawer and day end. Cash entries
      // get both their append-only triggers and their outbox triggers here.
      if (oldVersion <= 3 && newVersion > 3) {
      // Existing items get 0, so none of them asks for a price when added.
      driver.execute(null, """
          |ALTER TABLE menu_item ADD COLUMN open_price INTEGER NOT NULL DEFAULT 0
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE customer ADD COLUMN gstin TEXT NOT NULL DEFAULT ''
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE bill ADD COLUMN delivery_charge_paise INTEGER NOT NULL DEFAULT 0
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE bill ADD COLUMN container_charge_paise INTEGER NOT NULL DEFAULT 0
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE bill ADD COLUMN tip_paise INTEGER NOT NULL DEFAULT 0
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE bill ADD COLUMN waived_paise INTEGER NOT NULL DEFAULT 0
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE bill ADD COLUMN complimentary INTEGER NOT NULL DEFAULT 0
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE bill ADD COLUMN settled_by TEXT
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE payment ADD COLUMN gateway TEXT NOT NULL DEFAULT ''
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE payment ADD COLUMN note TEXT NOT NULL DEFAULT ''
          """.trimMargin(), 0)
      // Existing users get 0; the meaning of 0 is given in create().
      driver.execute(null, """
          |ALTER TABLE app_user ADD COLUMN max_discount_bp INTEGER NOT NULL DEFAULT 0
          """.trimMargin(), 0)
      // Same columns as in create(), so upgraded and new files store discounts alike.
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
      // Created before its triggers below, since a trigger needs its table to exist.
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
      // business_date is UNIQUE here as in create(), so the one-close-per-day rule also holds on
      // upgraded files.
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
      // Made in the same step as the table, so no cash entry can be written to the upgraded file
      // before its guards exist.
      driver.execute(null, """
          |CREATE TRIGGER cash_entry_no_update BEFORE UPDATE ON cash_entry
          |BEGIN SELECT RAISE(ABORT, 'cash entries are append-only'); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER cash_entry_no_delete BEFORE DELETE ON cash_entry
          |BEGIN SELECT RAISE(ABORT, 'cash entries are append-only'); END
          """.trimMargin(), 0)
      // Made in the same step as bill_discount, so every discount row on an upgraded file is
      // queued.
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
      // Matches the day_end outbox triggers in create().
      driver.execute(null, """
          |CREATE TRIGGER outbox_day_end_insert AFTER INSERT ON day_end
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('day_end', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_day_end_update AFTER UPDATE ON day_end
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('day_end', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      }
      // Step 4 to 5. No doc triggers are made here; prices start syncing from step 13.
      // Version 4 to 5: per-customer prices only.
      if (oldVersion <= 4 && newVersion > 4) {
      // Plain table only; the document triggers that mirror it into sync_doc come in block 13.
      driver.execute(null, """
          |CREATE TABLE customer_price (
          |    customer_id INTEGER NOT NULL REFERENCES customer(id),
          |    menu_item_id INTEGER NOT NULL REFERENCES menu_item(id),
          |    price_paise INTEGER NOT NULL,
          |    PRIMARY KEY (customer_id, menu_item_id)
          |)
          """.trimMargin(), 0)
      }
      // Step 5 to 6. Existing rows get NULL online prices and an empty aggregator id.
      // Version 5 to 6: online prices and aggregator fields. Existing bills get commission_bp 0
      // and an empty order id.
      if (oldVersion <= 5 && newVersion > 5) {
      // Existing items get null, which the column comment in create() reads as the normal price.
      driver.execute(null, """
          |ALTER TABLE menu_item ADD COLUMN online_price_paise INTEGER
          """.trimMargin(), 0)
      // menu_variant exists from block 1, so this ALTER relies on that block having run on older
      // files.
      driver.execute(null, """
          |ALTER TABLE menu_variant ADD COLUMN online_price_paise INTEGER
          """.trimMargin(), 0)
      // Existing bills get an empty aggregator order id.
      driver.execute(null, """
          |ALTER TABLE bill ADD COLUMN aggregator_order_id TEXT NOT NULL DEFAULT ''
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE bill ADD COLUMN commission_bp INTEGER NOT NULL DEFAULT 0
          """.trimMargin(), 0)
      }
      // Step 6 to 7.
      // Version 6 to 7: waiter notes.
      if (oldVersion <= 6 && newVersion > 6) {
      // Existing waiters get an empty note.
      driver.execute(null, """
          |ALTER TABLE waiter ADD COLUMN note TEXT NOT NULL DEFAULT ''
          """.trimMargin(), 0)
      }
      // Step 7 to 8. Existing items get pack size 0.
      // Version 7 to 8: pack sizes and option recipes. Existing inventory items get
      // pack_size_milli 0.
      if (oldVersion <= 7 && newVersion > 7) {
      // Existing inventory items get an empty pack name.
      driver.execute(null, """
          |ALTER TABLE inventory_item ADD COLUMN pack_name TEXT NOT NULL DEFAULT ''
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE inventory_item ADD COLUMN pack_size_milli INTEGER NOT NULL DEFAULT 0
          """.trimMargin(), 0)
      // Same shape as in create(); no document triggers until block 13.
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
      // Step 8 to 9.
      // Version 8 to 9: guest self orders. The tables match create() column for column.
      if (oldVersion <= 8 && newVersion > 8) {
      // Column for column the same as self_order in create(), so upgraded and new files hold guest
      // orders alike.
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
      // Created after self_order because remote_id refers to it.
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
      // Step 9 to 10. Existing payments get NULL receipt_id.
      // Version 9 to 10: customer receipts and promise dates. The index is created right after its
      // table, and payment.receipt_id is nullable, so existing payments stay unlinked.
      if (oldVersion <= 9 && newVersion > 9) {
      // Created before payment.receipt_id is added below, because that column refers to this
      // table.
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
      // The same index as in create(), made right after its table.
      driver.execute(null, """
          |CREATE INDEX customer_receipt_customer ON customer_receipt(customer_id, created_at)
          """.trimMargin(), 0)
      // Nullable and without a default, as SQLite requires for an added column with a REFERENCES
      // clause.
      driver.execute(null, """
          |ALTER TABLE payment ADD COLUMN receipt_id INTEGER REFERENCES customer_receipt(id)
          """.trimMargin(), 0)
      // Existing customers get no promise date.
      driver.execute(null, """
          |ALTER TABLE customer ADD COLUMN promise_date TEXT
          """.trimMargin(), 0)
      driver.execute(null, """
          |ALTER TABLE customer ADD COLUMN promise_note TEXT NOT NULL DEFAULT ''
          """.trimMargin(), 0)
      }
      // Block 10 to 11. Existing items get a null image.
      if (oldVersion <= 10 && newVersion > 10) {
      driver.execute(null, """
          |ALTER TABLE menu_item ADD COLUMN image TEXT
          """.trimMargin(), 0)
      }
      // Block 11 to 12: outbox triggers for customer_receipt, a table made in block 9. No rows are
      // queued here for receipts that already exist; only inserts and updates after this step
      // reach sync_outbox.
      if (oldVersion <= 11 && newVersion > 11) {
      driver.execute(null, """
          |CREATE TRIGGER outbox_customer_receipt_insert AFTER INSERT ON customer_receipt
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('customer_receipt', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_customer_receipt_update AFTER UPDATE ON customer_receipt
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('customer_receipt', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      }
      // Block 12 to 13: HSN codes, purchase cost and vendor on stock entries, vendors and vendor
      // payments with their sync and append-only triggers.
      if (oldVersion <= 12 && newVersion > 12) {
      // Existing items get an empty HSN code.
      driver.execute(null, """
          |ALTER TABLE menu_item ADD COLUMN hsn TEXT NOT NULL DEFAULT ''
          """.trimMargin(), 0)
      // Existing ledger entries get 0, the value create() documents as not entered.
      // stock_no_update does not stop ADD COLUMN, since that is a schema change, not a row update.
      driver.execute(null, """
          |ALTER TABLE stock_entry ADD COLUMN unit_cost_paise INTEGER NOT NULL DEFAULT 0
          """.trimMargin(), 0)
      // Refers to vendor, which is created just below; as in create(), SQLite accepts the forward
      // reference.
      driver.execute(null, """
          |ALTER TABLE stock_entry ADD COLUMN vendor_id INTEGER REFERENCES vendor(id)
          """.trimMargin(), 0)
      // Same columns as vendor in create().
      driver.execute(null, """
          |CREATE TABLE vendor (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    name TEXT NOT NULL,
          |    phone TEXT NOT NULL DEFAULT '',
          |    active INTEGER NOT NULL DEFAULT 1,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Same columns as vendor_payment in create().
      driver.execute(null, """
          |CREATE TABLE vendor_payment (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    vendor_id INTEGER NOT NULL REFERENCES vendor(id),
          |    amount_paise INTEGER NOT NULL,
          |    mode TEXT NOT NULL,
          |    note TEXT NOT NULL DEFAULT '',
          |    created_at INTEGER NOT NULL,
          |    created_by TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // Queues vendors from this step on.
      driver.execute(null, """
          |CREATE TRIGGER outbox_vendor_insert AFTER INSERT ON vendor
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('vendor', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_vendor_update AFTER UPDATE ON vendor
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('vendor', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Only an insert trigger is made, as in create(), since vendor_payment updates always abort.
      driver.execute(null, """
          |CREATE TRIGGER outbox_vendor_payment_insert AFTER INSERT ON vendor_payment
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('vendor_payment', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Same guards as in create(), so upgraded files also keep vendor payments insert-only.
      driver.execute(null, """
          |CREATE TRIGGER vendor_payment_no_update BEFORE UPDATE ON vendor_payment
          |BEGIN SELECT RAISE(ABORT, 'vendor payments cannot be changed'); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER vendor_payment_no_delete BEFORE DELETE ON vendor_payment
          |BEGIN SELECT RAISE(ABORT, 'vendor payments cannot be deleted'); END
          """.trimMargin(), 0)
      }
      // Block 13 to 14: the sync_doc table, its document triggers and their outbox triggers, and
      // outbox triggers for app_user. Nothing backfills sync_doc, so an existing recipe, price
      // list or setting gets a document only when one of its rows is next written.
      if (oldVersion <= 13 && newVersion > 13) {
      // Made first, so it exists before any of the document triggers below can write into it.
      driver.execute(null, """
          |CREATE TABLE sync_doc (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    doc_key TEXT NOT NULL UNIQUE,
          |    body TEXT NOT NULL,
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Same definition as doc_recipe_line_insert in create(), so a rebuilt recipe document has
      // the same shape on new and upgraded files.
      driver.execute(null, """
          |CREATE TRIGGER doc_recipe_line_insert AFTER INSERT ON recipe_line
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('recipe:' || abs(new.menu_item_id), json_object('base', json((SELECT json_group_array(json_array(abs(inventory_item_id), qty_milli)) FROM recipe_line WHERE menu_item_id = new.menu_item_id)), 'options', json((SELECT json_group_array(json_array(option_kind, option_name, abs(inventory_item_id), qty_milli)) FROM option_recipe_line WHERE menu_item_id = new.menu_item_id))), CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER doc_recipe_line_update AFTER UPDATE ON recipe_line
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('recipe:' || abs(new.menu_item_id), json_object('base', json((SELECT json_group_array(json_array(abs(inventory_item_id), qty_milli)) FROM recipe_line WHERE menu_item_id = new.menu_item_id)), 'options', json((SELECT json_group_array(json_array(option_kind, option_name, abs(inventory_item_id), qty_milli)) FROM option_recipe_line WHERE menu_item_id = new.menu_item_id))), CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER doc_recipe_line_delete AFTER DELETE ON recipe_line
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('recipe:' || abs(old.menu_item_id), json_object('base', json((SELECT json_group_array(json_array(abs(inventory_item_id), qty_milli)) FROM recipe_line WHERE menu_item_id = old.menu_item_id)), 'options', json((SELECT json_group_array(json_array(option_kind, option_name, abs(inventory_item_id), qty_milli)) FROM option_recipe_line WHERE menu_item_id = old.menu_item_id))), CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER doc_option_recipe_line_insert AFTER INSERT ON option_recipe_line
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('recipe:' || abs(new.menu_item_id), json_object('base', json((SELECT json_group_array(json_array(abs(inventory_item_id), qty_milli)) FROM recipe_line WHERE menu_item_id = new.menu_item_id)), 'options', json((SELECT json_group_array(json_array(option_kind, option_name, abs(inventory_item_id), qty_milli)) FROM option_recipe_line WHERE menu_item_id = new.menu_item_id))), CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER doc_option_recipe_line_update AFTER UPDATE ON option_recipe_line
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('recipe:' || abs(new.menu_item_id), json_object('base', json((SELECT json_group_array(json_array(abs(inventory_item_id), qty_milli)) FROM recipe_line WHERE menu_item_id = new.menu_item_id)), 'options', json((SELECT json_group_array(json_array(option_kind, option_name, abs(inventory_item_id), qty_milli)) FROM option_recipe_line WHERE menu_item_id = new.menu_item_id))), CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER doc_option_recipe_line_delete AFTER DELETE ON option_recipe_line
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('recipe:' || abs(old.menu_item_id), json_object('base', json((SELECT json_group_array(json_array(abs(inventory_item_id), qty_milli)) FROM recipe_line WHERE menu_item_id = old.menu_item_id)), 'options', json((SELECT json_group_array(json_array(option_kind, option_name, abs(inventory_item_id), qty_milli)) FROM option_recipe_line WHERE menu_item_id = old.menu_item_id))), CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Same definition as in create(); customer_price exists from block 4.
      driver.execute(null, """
          |CREATE TRIGGER doc_customer_price_insert AFTER INSERT ON customer_price
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('prices:' || abs(new.customer_id), json((SELECT json_group_array(json_array(abs(menu_item_id), price_paise)) FROM customer_price WHERE customer_id = new.customer_id)), CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER doc_customer_price_update AFTER UPDATE ON customer_price
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('prices:' || abs(new.customer_id), json((SELECT json_group_array(json_array(abs(menu_item_id), price_paise)) FROM customer_price WHERE customer_id = new.customer_id)), CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER doc_customer_price_delete AFTER DELETE ON customer_price
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('prices:' || abs(old.customer_id), json((SELECT json_group_array(json_array(abs(menu_item_id), price_paise)) FROM customer_price WHERE customer_id = old.customer_id)), CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Same key filter and body as in create().
      driver.execute(null, """
          |CREATE TRIGGER doc_setting_insert AFTER INSERT ON setting WHEN new.key IN ('outlet.name', 'outlet.address', 'outlet.phone', 'outlet.gstin', 'outlet.fssai', 'outlet.gst_mode', 'bill.footer', 'bill.brand') OR new.key LIKE 'online.commission_bp.%' OR new.key LIKE 'loyalty.%'
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('setting:' || new.key, new.value, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER doc_setting_update AFTER UPDATE ON setting WHEN new.key IN ('outlet.name', 'outlet.address', 'outlet.phone', 'outlet.gstin', 'outlet.fssai', 'outlet.gst_mode', 'bill.footer', 'bill.brand') OR new.key LIKE 'online.commission_bp.%' OR new.key LIKE 'loyalty.%'
          |BEGIN INSERT OR REPLACE INTO sync_doc(doc_key, body, updated_at) VALUES ('setting:' || new.key, new.value, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Made after the document triggers in this block; all of them are in place before this block
      // returns.
      driver.execute(null, """
          |CREATE TRIGGER outbox_sync_doc_insert AFTER INSERT ON sync_doc
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('sync_doc', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_sync_doc_update AFTER UPDATE ON sync_doc
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('sync_doc', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      // Existing users are not queued here; only inserts and updates after this step reach
      // sync_outbox.
      driver.execute(null, """
          |CREATE TRIGGER outbox_app_user_insert AFTER INSERT ON app_user
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('app_user', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TRIGGER outbox_app_user_update AFTER UPDATE ON app_user
          |BEGIN INSERT INTO sync_outbox(table_name, row_id, changed_at) VALUES ('app_user', new.id, CAST(strftime('%s','now') AS INTEGER) * 1000); END
          """.trimMargin(), 0)
      }
      // Block 14 to 15: the messaging tables and their index.
      if (oldVersion <= 14 && newVersion > 14) {
      // IF NOT EXISTS turns this into a no-op where the table already exists, unlike the CREATE
      // TABLE statements of earlier blocks, which fail on a second run.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS wa_campaign (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    message TEXT NOT NULL,
          |    audience TEXT NOT NULL,
          |    -- 1 (Monday) .. 7 (Sunday): queued again every week on that day; null = once.
          |    repeat_weekday INTEGER,
          |    -- yyyy-mm-dd of the last day it was queued.
          |    last_run TEXT,
          |    active INTEGER NOT NULL DEFAULT 1,
          |    created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Same IF NOT EXISTS guard; if a table with this name is already there, its shape is left as
      // it is.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS wa_message (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    -- CAMPAIGN / BIRTHDAY / ANNIVERSARY
          |    kind TEXT NOT NULL,
          |    campaign_id INTEGER,
          |    customer_id INTEGER,
          |    phone TEXT NOT NULL,
          |    body TEXT NOT NULL,
          |    -- PENDING / SENT / FAILED
          |    status TEXT NOT NULL DEFAULT 'PENDING',
          |    tries INTEGER NOT NULL DEFAULT 0,
          |    error TEXT NOT NULL DEFAULT '',
          |    -- One message per customer per campaign run / per wish and year.
          |    dedupe_key TEXT NOT NULL UNIQUE,
          |    created_at INTEGER NOT NULL,
          |    sent_at INTEGER
          |)
          """.trimMargin(), 0)
      // Made after wa_message, whose columns it indexes, and also guarded with IF NOT EXISTS.
      driver.execute(null, """
          |CREATE INDEX IF NOT EXISTS wa_message_status ON wa_message(status, id)
          """.trimMargin(), 0)
      }
      // Returns Unit after the last block whose guard held.
      return QueryResult.Unit
    }

    // Runs only the callbacks whose afterVersion lies in the range from oldVersion up to but not
    // including newVersion, in ascending order. With oldVersion 3, newVersion 15 and one callback
    // at afterVersion 5: migrateInternal(3, 6) runs blocks 3, 4 and 5, the callback runs, then
    // migrateInternal(6, 15) runs blocks 6 to 14. A callback at afterVersion 15 or at 2 is skipped
    // by the filter.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Tracks where the next migrateInternal call starts; it begins at oldVersion and moves past
      // each callback's version.
      var lastVersion = oldVersion
      // Migrate up to each callback's version, run it, then continue from the next version.
      callbacks.filter { oldVersion <= it.afterVersion && it.afterVersion < newVersion }
      .sortedBy { it.afterVersion }
      .forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        // The callback sees the schema exactly as it was at afterVersion + 1, so it can fix data
        // before later steps change tables again.
        // Runs once the schema is at afterVersion + 1. Two callbacks with the same afterVersion
        // both run, in the order given, because sortedBy is stable and the second
        // migrateInternal call has an empty range.
        callback.block(driver)
        // The next segment starts one past the callback's version, so blocks at or below
        // afterVersion are not run a second time.
        lastVersion = callback.afterVersion + 1
      }

      // False when the last callback's afterVersion + 1 already equals newVersion, so no empty
      // call is made; with no callbacks at all, this single call does the whole upgrade.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }

      // Returns Unit once all segments and callbacks have run.
      return QueryResult.Unit
    }
  }
}

/**
 * Lets code holding PosDatabase::class reach the schema without naming PosDatabaseImpl, which is
 * internal to this module.
 */
public val KClass<PosDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = PosDatabaseImpl.Schema

/**
 * Each call builds a new PosDatabaseImpl over the given driver; it runs no DDL, so the driver's
 * file must already hold the schema.
 */
public fun KClass<PosDatabase>.newInstance(driver: SqlDriver): PosDatabase =
    PosDatabaseImpl(driver)
