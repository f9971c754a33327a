/*
 * Gives every statement the repository needs its own method. Reads build a RowQuery that keeps its
 * bound arguments and maps each cursor row through a private reader. Writes go through exec, which
 * runs the statement at once and then notifies the listeners of the tables it names. A listener on
 * a read is woken only by writes whose table array shares a table with that read's array, so each
 * array must name every table its SQL reads. The column-list constants and the row readers must
 * match position by position, and none of these methods opens a transaction itself.
 */
package com.pos.core.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Every statement the repository runs, over the schema in PosDatabaseImpl. Reads return a [Query]
 * that runs each time it is executed; writes run at once and notify the queries that read the
 * tables they touch.
 */
public class PosQueries(driver: SqlDriver) : TransacterImpl(driver) {
  // QUERIES

  public fun activeAddonGroups(menu_item_id: Long): Query<Menu_addon_group> = query(arrayOf("menu_addon_group"),
      "SELECT $MENU_ADDON_GROUP_COLUMNS FROM menu_addon_group WHERE menu_item_id = ? AND active = 1 ORDER BY sort_order, id",
      menu_item_id) { c -> menu_addon_group(c) }

  /**
   * Add-ons of one menu item whose active flag is 1, ordered by sort_order with id breaking ties.
   * Add-ons retired through retireAddons keep their rows but are never returned here.
   */
  public fun activeAddons(menu_item_id: Long): Query<Menu_addon> = query(arrayOf("menu_addon"),
      "SELECT $MENU_ADDON_COLUMNS FROM menu_addon WHERE menu_item_id = ? AND active = 1 ORDER BY sort_order, id",
      menu_item_id) { c -> menu_addon(c) }

  /**
   * Ties in sort_order fall back to name, while the add-on and size lists fall back to id.
   * allCategories uses the same order but keeps inactive rows.
   */
  public fun activeCategories(): Query<Category> = query(arrayOf("category"),
      "SELECT $CATEGORY_COLUMNS FROM category WHERE active = 1 ORDER BY sort_order, name") { c -> category(c) }

  /**
   * Name then id gives a stable order even when two stock items share a name.
   */
  public fun activeInventoryItems(): Query<Inventory_item> = query(arrayOf("inventory_item"),
      "SELECT $INVENTORY_ITEM_COLUMNS FROM inventory_item WHERE active = 1 ORDER BY name, id") { c -> inventory_item(c) }

  /**
   * Leaves out lines that voidBillItem set to VOID, whether or not they were already on a KOT.
   * Ordering by id gives the order in which the lines were added.
   */
  public fun activeItemsForBill(bill_id: Long): Query<Bill_item> = query(arrayOf("bill_item"),
      "SELECT $BILL_ITEM_COLUMNS FROM bill_item WHERE bill_id = ? AND status = 'ACTIVE' ORDER BY id",
      bill_id) { c -> bill_item(c) }

  /**
   * Only active = 1. Name then id keeps same-named items in a fixed order.
   */
  public fun activeMenuItems(): Query<Menu_item> = query(arrayOf("menu_item"),
      "SELECT $MENU_ITEM_COLUMNS FROM menu_item WHERE active = 1 ORDER BY name, id") { c -> menu_item(c) }

  /**
   * Tables come back in creation order (id), not by name, so renaming a table does not move it.
   */
  public fun activeTables(): Query<Dining_table> = query(arrayOf("dining_table"),
      "SELECT $DINING_TABLE_COLUMNS FROM dining_table WHERE active = 1 ORDER BY id") { c -> dining_table(c) }

  /**
   * Users ordered by name. Deactivated users stay in allUsers and in userCount.
   */
  public fun activeUsers(): Query<App_user> = query(arrayOf("app_user"),
      "SELECT $APP_USER_COLUMNS FROM app_user WHERE active = 1 ORDER BY name") { c -> app_user(c) }

  /**
   * Active sizes of one item. retireVariants sets active to 0 but keeps the rows, so sizes that
   * variantById still finds can be missing here.
   */
  public fun activeVariants(menu_item_id: Long): Query<Menu_variant> = query(arrayOf("menu_variant"),
      "SELECT $MENU_VARIANT_COLUMNS FROM menu_variant WHERE menu_item_id = ? AND active = 1 ORDER BY sort_order, id",
      menu_item_id) { c -> menu_variant(c) }

  /**
   * Only waiters with active = 1. Name then id keeps duplicate names in a fixed order.
   */
  public fun activeWaiters(): Query<Waiter> = query(arrayOf("waiter"),
      "SELECT $WAITER_COLUMNS FROM waiter WHERE active = 1 ORDER BY name, id") { c -> waiter(c) }

  /**
   * Returns the row whatever its active flag, so an id saved before the add-on was retired still
   * resolves. Gives no row for an unknown id.
   */
  public fun addonById(id: Long): Query<Menu_addon> = query(arrayOf("menu_addon"),
      "SELECT $MENU_ADDON_COLUMNS FROM menu_addon WHERE id = ?", id) { c -> menu_addon(c) }

  /**
   * Sums advance_paise over every receipt of the customer. COALESCE turns the no-receipt case into
   * 0 instead of NULL, which the !! in the mapper depends on. Received minus advanceUsed is the
   * advance still unspent.
   */
  public fun advanceReceived(customer_id: Long): Query<Long> = query(arrayOf("customer_receipt"),
      "SELECT COALESCE(SUM(advance_paise), 0) FROM customer_receipt WHERE customer_id = ?",
      customer_id) { c -> c.getLong(0)!! }

  /**
   * Counts only ADVANCE payments on PAID bills, so an advance applied to a bill that is still OPEN
   * or was CANCELLED does not reduce the balance. The query registers on bill as well as payment
   * because marking a bill paid or cancelled changes this sum without writing to payment.
   */
  public fun advanceUsed(customer_id: Long): Query<Long> = query(arrayOf("payment", "bill"), """
      |SELECT COALESCE(SUM(p.amount_paise), 0) FROM payment p JOIN bill b ON b.id = p.bill_id
      |WHERE b.customer_id = ? AND p.mode = 'ADVANCE' AND b.status = 'PAID'
      """.trimMargin(), customer_id) { c -> c.getLong(0)!! }

  /**
   * Includes inactive categories, in the same order as activeCategories.
   */
  public fun allCategories(): Query<Category> = query(arrayOf("category"),
      "SELECT $CATEGORY_COLUMNS FROM category ORDER BY sort_order, name") { c -> category(c) }

  /**
   * Includes inactive stock items, ordered by name then id.
   */
  public fun allInventoryItems(): Query<Inventory_item> = query(arrayOf("inventory_item"),
      "SELECT $INVENTORY_ITEM_COLUMNS FROM inventory_item ORDER BY name, id") { c -> inventory_item(c) }

  /**
   * Includes inactive menu items, in the same order as activeMenuItems.
   */
  public fun allMenuItems(): Query<Menu_item> = query(arrayOf("menu_item"),
      "SELECT $MENU_ITEM_COLUMNS FROM menu_item ORDER BY name, id") { c -> menu_item(c) }

  /**
   * Includes inactive tables, in id order.
   */
  public fun allTables(): Query<Dining_table> = query(arrayOf("dining_table"),
      "SELECT $DINING_TABLE_COLUMNS FROM dining_table ORDER BY id") { c -> dining_table(c) }

  /**
   * Includes deactivated users, ordered by name.
   */
  public fun allUsers(): Query<App_user> = query(arrayOf("app_user"),
      "SELECT $APP_USER_COLUMNS FROM app_user ORDER BY name") { c -> app_user(c) }

  /**
   * Includes inactive waiters, ordered by name then id.
   */
  public fun allWaiters(): Query<Waiter> = query(arrayOf("waiter"),
      "SELECT $WAITER_COLUMNS FROM waiter ORDER BY name, id") { c -> waiter(c) }

  /**
   * Stamps every active, not-yet-sent line of the bill with the KOT id. unsentItemsForBill selects
   * exactly the same lines, so reading it just before this update lists what gets attached. Voided
   * lines keep kot_id NULL and never reach a KOT.
   */
  public fun attachKot(kot_id: Long, bill_id: Long): QueryResult<Long> = exec(arrayOf("bill_item"),
      "UPDATE bill_item SET kot_id = ? WHERE bill_id = ? AND kot_id IS NULL AND status = 'ACTIVE'",
      kot_id, bill_id)

  /**
   * The range is half-open, so consecutive windows neither overlap nor skip a row. For example,
   * from 0 to 1000 includes rows at 0 and 999 but leaves the row at 1000 for the next window.
   */
  public fun auditBetween(from: Long, to: Long): Query<Audit_log> = query(arrayOf("audit_log"),
      "SELECT $AUDIT_LOG_COLUMNS FROM audit_log WHERE at >= ? AND at < ? ORDER BY at, id",
      from, to) { c -> audit_log(c) }

  /**
   * The full history of one entity, oldest first. id breaks ties between rows written in the same
   * millisecond.
   */
  public fun auditForEntity(entity: String, entity_id: Long): Query<Audit_log> = query(arrayOf("audit_log"),
      "SELECT $AUDIT_LOG_COLUMNS FROM audit_log WHERE entity = ? AND entity_id = ? ORDER BY at, id",
      entity, entity_id) { c -> audit_log(c) }

  /**
   * The row goes through billArgs, which spreads the 29 bill columns as positional arguments into
   * BillByIdMapper. Gives no row for an unknown id.
   */
  public fun billById(id: Long): Query<Bill> = query(arrayOf("bill"),
      "SELECT $BILL_COLUMNS FROM bill WHERE id = ?", id) { c -> BillByIdMapper(*billArgs(c)) }

  /**
   * Counts bills of every status, OPEN and CANCELLED included. paidBillCount counts only PAID
   * bills.
   */
  public fun billCount(): Query<Long> = query(arrayOf("bill"),
      "SELECT COUNT(*) FROM bill") { c -> c.getLong(0)!! }

  /**
   * Discount rows of one bill in insertion order. deleteBillDiscounts removes them all at once.
   */
  public fun billDiscounts(bill_id: Long): Query<Bill_discount> = query(arrayOf("bill_discount"),
      "SELECT $BILL_DISCOUNT_COLUMNS FROM bill_discount WHERE bill_id = ? ORDER BY id",
      bill_id) { c -> bill_discount(c) }

  /**
   * Returns the line whatever its status, so voided lines are found too.
   */
  public fun billItemById(id: Long): Query<Bill_item> = query(arrayOf("bill_item"),
      "SELECT $BILL_ITEM_COLUMNS FROM bill_item WHERE id = ?", id) { c -> bill_item(c) }

  /**
   * Bills are chosen by created_at, so a bill opened before from and settled inside the window is
   * left out.
   */
  public fun billsBetween(from: Long, to: Long): Query<Bill> = query(arrayOf("bill"),
      "SELECT $BILL_COLUMNS FROM bill WHERE created_at >= ? AND created_at < ? ORDER BY created_at, id",
      from, to) { c -> BillsBetweenMapper(*billArgs(c)) }

  /**
   * Cash-drawer entries in the half-open window [from, to), oldest first, with id breaking ties on
   * equal times.
   */
  public fun cashEntriesBetween(from: Long, to: Long): Query<Cash_entry> = query(arrayOf("cash_entry"),
      "SELECT $CASH_ENTRY_COLUMNS FROM cash_entry WHERE at >= ? AND at < ? ORDER BY at, id",
      from, to) { c -> cash_entry(c) }

  /**
   * Bills of any status for one customer, chosen by created_at in [from, to).
   */
  public fun customerBillsBetween(customer_id: Long, from: Long, to: Long): Query<Bill> = query(arrayOf("bill"), """
      |SELECT $BILL_COLUMNS FROM bill
      |WHERE customer_id = ? AND created_at >= ? AND created_at < ? ORDER BY created_at, id
      """.trimMargin(), customer_id, from, to) { c -> CustomerBillsBetweenMapper(*billArgs(c)) }

  /**
   * Gives no row for an unknown id. The sixteen columns map through the customer reader.
   */
  public fun customerById(id: Long): Query<Customer> = query(arrayOf("customer"),
      "SELECT $CUSTOMER_COLUMNS FROM customer WHERE id = ?", id) { c -> customer(c) }

  /**
   * Matches the phone as an exact string. No trimming or reformatting happens here, so the caller
   * must pass the same form that insertCustomer stored.
   */
  public fun customerByPhone(phone: String): Query<Customer> = query(arrayOf("customer"),
      "SELECT $CUSTOMER_COLUMNS FROM customer WHERE phone = ?", phone) { c -> customer(c) }

  /**
   * Sums the DUE payment rows on the customer's PAID bills with their signs, so any DUE row with a
   * negative amount lowers the result. A customer with no such rows gets 0 through COALESCE.
   */
  public fun customerDue(customer_id: Long): Query<Long> = query(arrayOf("payment", "bill"), """
      |SELECT COALESCE(SUM(p.amount_paise), 0) FROM payment p JOIN bill b ON b.id = p.bill_id
      |WHERE b.customer_id = ? AND p.mode = 'DUE' AND b.status = 'PAID'
      """.trimMargin(), customer_id) { c -> c.getLong(0)!! }

  /**
   * Newest first, then the highest id, capped at limit. In SQLite a negative LIMIT means no cap.
   */
  public fun customerOrders(customer_id: Long, limit: Long): Query<Bill> = query(arrayOf("bill"), """
      |SELECT $BILL_COLUMNS FROM bill
      |WHERE customer_id = ? ORDER BY created_at DESC, id DESC LIMIT ?
      """.trimMargin(), customer_id, limit) { c -> CustomerOrdersMapper(*billArgs(c)) }

  /**
   * Gives no row when the customer has no special price for the item. The menu price is not
   * consulted here.
   */
  public fun customerPriceFor(customer_id: Long, menu_item_id: Long): Query<Long> = query(arrayOf("customer_price"),
      "SELECT price_paise FROM customer_price WHERE customer_id = ? AND menu_item_id = ?",
      customer_id, menu_item_id) { c -> c.getLong(0)!! }

  /**
   * Joins menu_item to get each item's name and standard price (menu_price) alongside the
   * customer's price. Because the join is inner, a customer price whose menu_item row is missing
   * drops out.
   */
  public fun customerPrices(customer_id: Long): Query<CustomerPrices> = query(arrayOf("customer_price", "menu_item"), """
      |SELECT cp.menu_item_id, cp.price_paise, m.name, m.price_paise AS menu_price
      |FROM customer_price cp JOIN menu_item m ON m.id = cp.menu_item_id
      |WHERE cp.customer_id = ? ORDER BY m.name, m.id
      """.trimMargin(), customer_id) { c -> customerPrices(c) }

  /**
   * Three subqueries each aggregate before the left join, so one customer's many bills cannot
   * multiply the receipt sums, and a customer with no activity still appears with zeros. v counts
   * PAID bills as visits (SUM of a boolean) and sums their totals as spent, but last_visit is the
   * newest bill of any status. m splits payments on PAID bills into DUE and ADVANCE, and r sums
   * receipt advances. For example, receipts holding 50000 of advance and 20000 of ADVANCE payments
   * give advance 30000.
   */
  public fun customerSummaries(): Query<CustomerSummaries> =
      query(arrayOf("customer", "bill", "payment", "customer_receipt"), """
      |SELECT c.id, c.phone, c.name, c.tags, c.is_favorite,
      |  COALESCE(v.visits, 0) AS visits, COALESCE(v.spent, 0) AS spent, COALESCE(m.due, 0) AS due,
      |  v.last_visit, COALESCE(r.received, 0) - COALESCE(m.advance_used, 0) AS advance
      |FROM customer c
      |LEFT JOIN (
      |  SELECT customer_id, SUM(status = 'PAID') AS visits,
      |    SUM(CASE WHEN status = 'PAID' THEN total_paise ELSE 0 END) AS spent, MAX(created_at) AS last_visit
      |  FROM bill WHERE customer_id IS NOT NULL GROUP BY customer_id
      |) v ON v.customer_id = c.id
      |LEFT JOIN (
      |  SELECT b.customer_id,
      |    SUM(CASE WHEN p.mode = 'DUE' THEN p.amount_paise ELSE 0 END) AS due,
      |    SUM(CASE WHEN p.mode = 'ADVANCE' THEN p.amount_paise ELSE 0 END) AS advance_used
      |  FROM payment p JOIN bill b ON b.id = p.bill_id
      |  WHERE b.customer_id IS NOT NULL AND b.status = 'PAID' GROUP BY b.customer_id
      |) m ON m.customer_id = c.id
      |LEFT JOIN (
      |  SELECT customer_id, SUM(advance_paise) AS received FROM customer_receipt GROUP BY customer_id
      |) r ON r.customer_id = c.id
      |ORDER BY c.name, c.id
      """.trimMargin()) { c -> customerSummaries(c) }

  /**
   * COALESCE to '' treats NULL and empty text the same, so only customers with a non-empty
   * birth_date or anniversary are returned.
   */
  public fun customersWithDates(): Query<Customer> = query(arrayOf("customer"), """
      |SELECT $CUSTOMER_COLUMNS FROM customer
      |WHERE COALESCE(birth_date, '') <> '' OR COALESCE(anniversary, '') <> '' ORDER BY name, id
      """.trimMargin()) { c -> customer(c) }

  /**
   * DUE is summed per bill first and then per customer, so oldest is the created_at of the
   * earliest bill whose own net DUE is positive. A bill whose DUE rows cancel to 0 leaves oldest
   * alone, because CASE yields NULL for it and MIN skips NULL. For example, bills with net due 500
   * at time 10 and 0 at time 5 give due 500 and oldest 10. Only customers whose net total is
   * positive are kept, largest first.
   */
  public fun customersWithDue(): Query<CustomersWithDue> = query(arrayOf("customer", "bill", "payment"), """
      |SELECT c.id, c.phone, c.name, c.note, c.created_at, c.updated_at, c.locality, c.email, c.birth_date,
      |  c.anniversary, c.no_updates, c.is_favorite, c.tags, c.gstin, c.promise_date, c.promise_note,
      |  d.due, d.oldest
      |FROM customer c JOIN (
      |  SELECT customer_id, SUM(bill_due) AS due, MIN(CASE WHEN bill_due > 0 THEN created_at END) AS oldest
      |  FROM (
      |    SELECT b.id, b.customer_id, b.created_at, SUM(p.amount_paise) AS bill_due
      |    FROM bill b JOIN payment p ON p.bill_id = b.id
      |    WHERE b.customer_id IS NOT NULL AND b.status = 'PAID' AND p.mode = 'DUE'
      |    GROUP BY b.id
      |  ) GROUP BY customer_id
      |) d ON d.customer_id = c.id
      |WHERE d.due > 0
      |ORDER BY d.due DESC, c.name, c.id
      """.trimMargin()) { c -> customersWithDue(c) }

  /**
   * business_date is compared as a string, so it must be formatted exactly as insertDayEnd stored
   * it.
   */
  public fun dayEndFor(business_date: String): Query<Day_end> = query(arrayOf("day_end"),
      "SELECT $DAY_END_COLUMNS FROM day_end WHERE business_date = ?", business_date) { c -> day_end(c) }

  /**
   * The string order of business_date matches date order only while the dates are stored in a
   * sortable form.
   */
  public fun dayEnds(limit: Long): Query<Day_end> = query(arrayOf("day_end"),
      "SELECT $DAY_END_COLUMNS FROM day_end ORDER BY business_date DESC LIMIT ?", limit) { c -> day_end(c) }

  /**
   * Removes every discount row of the bill. bill.discount_paise is not touched, so it keeps its
   * old value until updateBillTotals writes a new one.
   */
  public fun deleteBillDiscounts(bill_id: Long): QueryResult<Long> = exec(arrayOf("bill_discount"),
      "DELETE FROM bill_discount WHERE bill_id = ?", bill_id)

  /**
   * Clears the stock lines of all sizes and add-ons of the item in one statement, so a full set
   * can then be rewritten with insertOptionRecipe.
   */
  public fun deleteOptionRecipesForItem(menu_item_id: Long): QueryResult<Long> = exec(arrayOf("option_recipe_line"),
      "DELETE FROM option_recipe_line WHERE menu_item_id = ?", menu_item_id)

  /**
   * Removes one ingredient from one item's recipe. Other items using the same ingredient keep
   * their lines.
   */
  public fun deleteRecipeLine(menu_item_id: Long, inventory_item_id: Long): QueryResult<Long> = exec(arrayOf("recipe_line"),
      "DELETE FROM recipe_line WHERE menu_item_id = ? AND inventory_item_id = ?", menu_item_id, inventory_item_id)

  /**
   * Removes only PENDING messages for this exact phone string. SENT and FAILED rows stay in the
   * table.
   */
  public fun dropWaPendingForPhone(phone: String): QueryResult<Long> = exec(arrayOf("wa_message"),
      "DELETE FROM wa_message WHERE phone = ? AND status = 'PENDING'", phone)

  /**
   * Gives no row when the key is unset. The value is read with !!, so a stored NULL would throw.
   */
  public fun getSetting(key: String): Query<String> = query(arrayOf("setting"),
      "SELECT value FROM setting WHERE key = ?", key) { c -> c.getString(0)!! }

  /**
   * Records the outcome of a self-order, found by remote_id. reported is not changed here, so the
   * order appears in unreportedSelfOrders only while reported is still 0. Calling this again
   * overwrites the earlier outcome.
   */
  public fun handleSelfOrder(
    status: String,
    reason: String,
    bill_id: Long?,
    handled_at: Long,
    handled_by: String,
    remote_id: String,
  ): QueryResult<Long> = exec(arrayOf("self_order"), """
      |UPDATE self_order SET status = ?, reason = ?, bill_id = ?, handled_at = ?, handled_by = ?
      |WHERE remote_id = ?
      """.trimMargin(), status, reason, bill_id, handled_at, handled_by, remote_id)

  /**
   * active is not set here and takes its column default. The new row's id can be read with
   * lastInsertRowId on the same connection right after this call.
   */
  public fun insertAddon(
    menu_item_id: Long,
    group_id: Long,
    name: String,
    price_paise: Long,
    sort_order: Long,
  ): QueryResult<Long> = exec(arrayOf("menu_addon"), """
      |INSERT INTO menu_addon(menu_item_id, group_id, name, price_paise, sort_order)
      |VALUES (?, ?, ?, ?, ?)
      """.trimMargin(), menu_item_id, group_id, name, price_paise, sort_order)

  /**
   * min_select and max_select are stored as given, with no check between them.
   */
  public fun insertAddonGroup(
    menu_item_id: Long,
    name: String,
    min_select: Long,
    max_select: Long,
    sort_order: Long,
  ): QueryResult<Long> = exec(arrayOf("menu_addon_group"), """
      |INSERT INTO menu_addon_group(menu_item_id, name, min_select, max_select, sort_order)
      |VALUES (?, ?, ?, ?, ?)
      """.trimMargin(), menu_item_id, name, min_select, max_select, sort_order)

  /**
   * detail may be NULL. auditForEntity later matches on entity and entity_id as written here.
   */
  public fun insertAudit(
    at: Long,
    actor: String,
    action: String,
    entity: String,
    entity_id: Long,
    detail: String?,
  ): QueryResult<Long> = exec(arrayOf("audit_log"),
      "INSERT INTO audit_log(at, actor, action, entity, entity_id, detail) VALUES (?, ?, ?, ?, ?, ?)",
      at, actor, action, entity, entity_id, detail)

  /**
   * Status and every money column take their column defaults. bill_no comes from the caller and is
   * not checked for uniqueness here. maxBillNo gives the highest number used so far.
   */
  public fun insertBill(
    bill_no: Long,
    order_type: String,
    table_id: Long?,
    created_at: Long,
    created_by: String,
  ): QueryResult<Long> = exec(arrayOf("bill"),
      "INSERT INTO bill(bill_no, order_type, table_id, created_at, created_by) VALUES (?, ?, ?, ?, ?)",
      bill_no, order_type, table_id, created_at, created_by)

  /**
   * Stores both the input value and the computed amount_paise. The bill's own discount_paise is
   * not changed by this insert.
   */
  public fun insertBillDiscount(
    bill_id: Long,
    scope: String,
    target_id: Long?,
    kind: String,
    value: Long,
    amount_paise: Long,
    reason: String,
  ): QueryResult<Long> = exec(arrayOf("bill_discount"), """
      |INSERT INTO bill_discount(bill_id, scope, target_id, kind, value, amount_paise, reason)
      |VALUES (?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), bill_id, scope, target_id, kind, value, amount_paise, reason)

  /**
   * The name, unit price, tax rate and tax-inclusion flag are copied onto the line, so later menu
   * edits do not change lines already taken. kot_id is left NULL, which makes the new line count
   * as unsent.
   */
  public fun insertBillItem(
    bill_id: Long,
    menu_item_id: Long,
    name_snapshot: String,
    unit_price_paise: Long,
    price_includes_tax: Long,
    tax_rate_bp: Long,
    qty: Long,
    options_key: String,
  ): QueryResult<Long> = exec(arrayOf("bill_item"), """
      |INSERT INTO bill_item(bill_id, menu_item_id, name_snapshot, unit_price_paise, price_includes_tax,
      |    tax_rate_bp, qty, options_key)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), bill_id, menu_item_id, name_snapshot, unit_price_paise, price_includes_tax,
      tax_rate_bp, qty, options_key)

  /**
   * Appends one cash-drawer movement. cashEntriesBetween reads these entries back by at.
   */
  public fun insertCashEntry(
    at: Long,
    type: String,
    amount_paise: Long,
    note: String,
    actor: String,
  ): QueryResult<Long> = exec(arrayOf("cash_entry"),
      "INSERT INTO cash_entry(at, type, amount_paise, note, actor) VALUES (?, ?, ?, ?, ?)",
      at, type, amount_paise, note, actor)

  /**
   * active is not set here and takes its column default.
   */
  public fun insertCategory(name: String, sort_order: Long): QueryResult<Long> = exec(arrayOf("category"),
      "INSERT INTO category(name, sort_order) VALUES (?, ?)", name, sort_order)

  /**
   * Only the basic fields are written here. Email, dates, tags, GSTIN and the promise fields take
   * their defaults until updateCustomerDetails, setCustomerGstin or setPromise fill them.
   */
  public fun insertCustomer(
    phone: String,
    name: String,
    note: String,
    locality: String,
    created_at: Long,
    updated_at: Long,
  ): QueryResult<Long> = exec(arrayOf("customer"), """
      |INSERT INTO customer(phone, name, note, locality, created_at, updated_at)
      |VALUES (?, ?, ?, ?, ?, ?)
      """.trimMargin(), phone, name, note, locality, created_at, updated_at)

  /**
   * cash_counted_paise may be NULL when no count was entered. business_date is the key that
   * dayEndFor looks up.
   */
  public fun insertDayEnd(
    business_date: String,
    closed_at: Long,
    closed_by: String,
    bills: Long,
    net_sales_paise: Long,
    cash_expected_paise: Long,
    cash_counted_paise: Long?,
    note: String,
  ): QueryResult<Long> = exec(arrayOf("day_end"), """
      |INSERT INTO day_end(business_date, closed_at, closed_by, bills, net_sales_paise, cash_expected_paise,
      |    cash_counted_paise, note)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), business_date, closed_at, closed_by, bills, net_sales_paise, cash_expected_paise,
      cash_counted_paise, note)

  /**
   * active, pack_name and pack_size_milli take their defaults. setInventoryPack fills the pack
   * fields later.
   */
  public fun insertInventoryItem(
    name: String,
    unit: String,
    low_stock_milli: Long,
  ): QueryResult<Long> = exec(arrayOf("inventory_item"),
      "INSERT INTO inventory_item(name, unit, low_stock_milli) VALUES (?, ?, ?)", name, unit, low_stock_milli)

  /**
   * kot_no comes from the caller. maxKotNoBetween gives the highest number issued in a window, so
   * numbering can restart for each window. ready_at starts NULL, which makes the KOT appear in
   * pendingKots.
   */
  public fun insertKot(
    bill_id: Long,
    kot_no: Long,
    created_at: Long,
  ): QueryResult<Long> = exec(arrayOf("kot"),
      "INSERT INTO kot(bill_id, kot_no, created_at) VALUES (?, ?, ?)", bill_id, kot_no, created_at)

  /**
   * active, is_favorite, num_code, open_price, online_price_paise, image and hsn are not written
   * here and take their column defaults.
   */
  public fun insertMenuItem(
    category_id: Long,
    name: String,
    short_code: String?,
    price_paise: Long,
    tax_rate_bp: Long,
    price_includes_tax: Long,
    food_type: String,
    updated_at: Long,
  ): QueryResult<Long> = exec(arrayOf("menu_item"), """
      |INSERT INTO menu_item(category_id, name, short_code, price_paise, tax_rate_bp, price_includes_tax,
      |    food_type, updated_at)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), category_id, name, short_code, price_paise, tax_rate_bp, price_includes_tax,
      food_type, updated_at)

  /** Adds one stock line to a size / add-on; the same ingredient named twice keeps the last quantity. */
  public fun insertOptionRecipe(
    menu_item_id: Long,
    option_kind: String,
    option_name: String,
    inventory_item_id: Long,
    qty_milli: Long,
  ): QueryResult<Long> = exec(arrayOf("option_recipe_line"), """
      |INSERT OR REPLACE INTO option_recipe_line(menu_item_id, option_kind, option_name, inventory_item_id,
      |    qty_milli)
      |VALUES (?, ?, ?, ?, ?)
      """.trimMargin(), menu_item_id, option_kind, option_name, inventory_item_id, qty_milli)

  /**
   * gateway, note and receipt_id take their defaults. insertPaymentDetailed and
   * insertPaymentForReceipt write the same table with those columns filled.
   */
  public fun insertPayment(
    bill_id: Long,
    mode: String,
    amount_paise: Long,
    created_at: Long,
  ): QueryResult<Long> = exec(arrayOf("payment"),
      "INSERT INTO payment(bill_id, mode, amount_paise, created_at) VALUES (?, ?, ?, ?)",
      bill_id, mode, amount_paise, created_at)

  /**
   * Fills gateway and note. paymentTotalsBetween groups by gateway, so the value given here
   * decides which group the payment falls in.
   */
  public fun insertPaymentDetailed(
    bill_id: Long,
    mode: String,
    amount_paise: Long,
    created_at: Long,
    gateway: String,
    note: String,
  ): QueryResult<Long> = exec(arrayOf("payment"), """
      |INSERT INTO payment(bill_id, mode, amount_paise, created_at, gateway, note)
      |VALUES (?, ?, ?, ?, ?, ?)
      """.trimMargin(), bill_id, mode, amount_paise, created_at, gateway, note)

  /**
   * receipt_id links the payment to a customer_receipt row, and NULL leaves it unlinked.
   */
  public fun insertPaymentForReceipt(
    bill_id: Long,
    mode: String,
    amount_paise: Long,
    created_at: Long,
    receipt_id: Long?,
  ): QueryResult<Long> = exec(arrayOf("payment"), """
      |INSERT INTO payment(bill_id, mode, amount_paise, created_at, receipt_id)
      |VALUES (?, ?, ?, ?, ?)
      """.trimMargin(), bill_id, mode, amount_paise, created_at, receipt_id)

  /**
   * advanceReceived and customerSummaries sum advance_paise, not amount_paise, when working out a
   * customer's advance.
   */
  public fun insertReceipt(
    customer_id: Long,
    amount_paise: Long,
    mode: String,
    advance_paise: Long,
    note: String,
    created_at: Long,
    created_by: String,
  ): QueryResult<Long> = exec(arrayOf("customer_receipt"), """
      |INSERT INTO customer_receipt(customer_id, amount_paise, mode, advance_paise, note, created_at, created_by)
      |VALUES (?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), customer_id, amount_paise, mode, advance_paise, note, created_at, created_by)

  /** Sets how much of an ingredient one unit of the item uses, replacing any earlier quantity. */
  public fun insertRecipeLine(
    menu_item_id: Long,
    inventory_item_id: Long,
    qty_milli: Long,
  ): QueryResult<Long> = exec(arrayOf("recipe_line"),
      "INSERT OR REPLACE INTO recipe_line(menu_item_id, inventory_item_id, qty_milli) VALUES (?, ?, ?)",
      menu_item_id, inventory_item_id, qty_milli)

  /**
   * status, reason, bill_id, the handled fields and reported are not written here and take their
   * column defaults.
   */
  public fun insertSelfOrder(
    remote_id: String,
    table_id: Long?,
    table_name: String,
    customer_name: String,
    phone: String,
    car_number: String,
    car_colour: String,
    spot: String,
    note: String,
    total_paise: Long,
    created_at: Long,
  ): QueryResult<Long> = exec(arrayOf("self_order"), """
      |INSERT INTO self_order(remote_id, table_id, table_name, customer_name, phone, car_number, car_colour,
      |    spot, note, total_paise, created_at)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), remote_id, table_id, table_name, customer_name, phone, car_number, car_colour,
      spot, note, total_paise, created_at)

  /**
   * Lines are tied to their order by the string remote_id, not by a numeric id. addon_ids is
   * stored as one string.
   */
  public fun insertSelfOrderLine(
    remote_id: String,
    menu_item_id: Long,
    variant_id: Long?,
    addon_ids: String,
    qty: Long,
    name: String,
    unit_price_paise: Long,
  ): QueryResult<Long> = exec(arrayOf("self_order_line"), """
      |INSERT INTO self_order_line(remote_id, menu_item_id, variant_id, addon_ids, qty, name, unit_price_paise)
      |VALUES (?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), remote_id, menu_item_id, variant_id, addon_ids, qty, name, unit_price_paise)

  /**
   * qty_milli is summed with its sign in stockBefore and movementsBetween, so the sign stored here
   * decides which way the balance moves. unit_cost_paise and vendor_id are not written by this
   * insert.
   */
  public fun insertStockEntry(
    inventory_item_id: Long,
    at: Long,
    type: String,
    qty_milli: Long,
    ref_bill_id: Long?,
    note: String?,
  ): QueryResult<Long> = exec(arrayOf("stock_entry"), """
      |INSERT INTO stock_entry(inventory_item_id, at, type, qty_milli, ref_bill_id, note)
      |VALUES (?, ?, ?, ?, ?, ?)
      """.trimMargin(), inventory_item_id, at, type, qty_milli, ref_bill_id, note)

  /**
   * active and area take their column defaults.
   */
  public fun insertTable(name: String): QueryResult<Long> = exec(arrayOf("dining_table"),
      "INSERT INTO dining_table(name) VALUES (?)", name)

  /**
   * pin_hash is stored exactly as received, so the caller must hash the PIN before this call.
   * max_discount_bp takes its default.
   */
  public fun insertUser(
    name: String,
    role: String,
    pin_hash: String,
  ): QueryResult<Long> = exec(arrayOf("app_user"),
      "INSERT INTO app_user(name, role, pin_hash) VALUES (?, ?, ?)", name, role, pin_hash)

  /**
   * online_price_paise may be NULL. active takes its column default.
   */
  public fun insertVariant(
    menu_item_id: Long,
    name: String,
    price_paise: Long,
    sort_order: Long,
    online_price_paise: Long?,
  ): QueryResult<Long> = exec(arrayOf("menu_variant"), """
      |INSERT INTO menu_variant(menu_item_id, name, price_paise, sort_order, online_price_paise)
      |VALUES (?, ?, ?, ?, ?)
      """.trimMargin(), menu_item_id, name, price_paise, sort_order, online_price_paise)

  /**
   * active takes its column default. setWaCampaignRun later updates last_run.
   */
  public fun insertWaCampaign(
    message: String,
    audience: String,
    repeat_weekday: Long?,
    last_run: String?,
    created_at: Long,
  ): QueryResult<Long> = exec(arrayOf("wa_campaign"), """
      |INSERT INTO wa_campaign(message, audience, repeat_weekday, last_run, created_at)
      |VALUES (?, ?, ?, ?, ?)
      """.trimMargin(), message, audience, repeat_weekday, last_run, created_at)

  /** Queues one message; a dedupe_key already queued is skipped (changes() then reads 0). */
  public fun insertWaMessage(
    kind: String,
    campaign_id: Long?,
    customer_id: Long?,
    phone: String,
    body: String,
    dedupe_key: String,
    created_at: Long,
  ): QueryResult<Long> = exec(arrayOf("wa_message"), """
      |INSERT OR IGNORE INTO wa_message(kind, campaign_id, customer_id, phone, body, dedupe_key, created_at)
      |VALUES (?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), kind, campaign_id, customer_id, phone, body, dedupe_key, created_at)

  /**
   * active takes its column default.
   */
  public fun insertWaiter(
    name: String,
    phone: String,
    note: String,
  ): QueryResult<Long> = exec(arrayOf("waiter"),
      "INSERT INTO waiter(name, phone, note) VALUES (?, ?, ?)", name, phone, note)

  /** Lines of the bills created in [start, end), each with its bill's status, number and time. */
  public fun itemsForBillsBetween(start: Long, end: Long): Query<ItemsForBillsBetween> =
      query(arrayOf("bill_item", "bill", "menu_item"), """
      |SELECT bi.id, bi.bill_id, bi.menu_item_id, bi.name_snapshot, bi.unit_price_paise, bi.price_includes_tax,
      |    bi.tax_rate_bp, bi.qty, bi.kot_id, bi.status, bi.void_reason, bi.options_key, bi.note,
      |    b.status, b.bill_no, b.created_at, COALESCE(m.category_id, 0), COALESCE(m.hsn, '')
      |FROM bill_item bi
      |JOIN bill b ON b.id = bi.bill_id
      |LEFT JOIN menu_item m ON m.id = bi.menu_item_id
      |WHERE b.created_at >= ? AND b.created_at < ?
      |ORDER BY b.created_at, b.id, bi.id
      """.trimMargin(), start, end) { c -> itemsForBillsBetween(c) }

  /** The live (not voided) lines sent on one KOT, in the order they were added. */
  public fun itemsForKot(kot_id: Long): Query<Bill_item> = query(arrayOf("bill_item"),
      "SELECT $BILL_ITEM_COLUMNS FROM bill_item WHERE kot_id = ? AND status = 'ACTIVE' ORDER BY id",
      kot_id) { c -> bill_item(c) }

  /** Ids of the menu items with an active size or an active add-on group. */
  public fun itemsWithOptions(): Query<Long> = query(arrayOf("menu_variant", "menu_addon_group"), """
      |SELECT menu_item_id FROM menu_variant WHERE active = 1
      |UNION
      |SELECT menu_item_id FROM menu_addon_group WHERE active = 1
      """.trimMargin()) { c -> c.getLong(0)!! }

  /** KOTs created in [start, end), oldest first, each with its bill number. */
  public fun kotsBetween(start: Long, end: Long): Query<KotsBetween> = query(arrayOf("kot", "bill"), """
      |SELECT k.id, k.bill_id, k.kot_no, k.created_at, k.ready_at, b.bill_no
      |FROM kot k JOIN bill b ON b.id = k.bill_id
      |WHERE k.created_at >= ? AND k.created_at < ?
      |ORDER BY k.created_at, k.id
      """.trimMargin(), start, end) { c -> kotsBetween(c) }

  /**
   * Every KOT of the bill, in the order it was issued, ready or not.
   */
  public fun kotsForBill(bill_id: Long): Query<Kot> = query(arrayOf("kot"),
      "SELECT $KOT_COLUMNS FROM kot WHERE bill_id = ? ORDER BY id", bill_id) { c -> kot(c) }

  /**
   * Reads SQLite's last_insert_rowid(), which belongs to the connection. It must run on the same
   * connection straight after the insert and before any other insert. After an INSERT OR IGNORE
   * that inserted nothing, it still returns the earlier row id. No tables are named, so listeners
   * never refresh this query.
   */
  public fun lastInsertRowId(): Query<Long> = query(arrayOf(),
      "SELECT last_insert_rowid()") { c -> c.getLong(0)!! }

  /**
   * Sets CANCELLED whatever the current status. Items, payments and KOTs stay in place, and
   * pendingKots then stops showing the bill's KOTs.
   */
  public fun markBillCancelled(
    cancelled_at: Long,
    cancel_reason: String,
    cancelled_by: String,
    id: Long,
  ): QueryResult<Long> = exec(arrayOf("bill"), """
      |UPDATE bill SET status = 'CANCELLED', cancelled_at = ?, cancel_reason = ?, cancelled_by = ?
      |WHERE id = ?
      """.trimMargin(), cancelled_at, cancel_reason, cancelled_by, id)

  /**
   * PAID is the status that advanceUsed, customerDue, outstandingDue and paymentTotalsBetween
   * filter on, so a bill's payments count there only after this runs.
   */
  public fun markBillPaid(closed_at: Long, id: Long): QueryResult<Long> = exec(arrayOf("bill"),
      "UPDATE bill SET status = 'PAID', closed_at = ? WHERE id = ?", closed_at, id)

  /**
   * Overwrites printed_at on every call, so it holds the time of the latest print.
   */
  public fun markBillPrinted(printed_at: Long, id: Long): QueryResult<Long> = exec(arrayOf("bill"),
      "UPDATE bill SET printed_at = ? WHERE id = ?", printed_at, id)

  /**
   * A non-NULL ready_at takes the KOT out of pendingKots.
   */
  public fun markKotReady(ready_at: Long, id: Long): QueryResult<Long> = exec(arrayOf("kot"),
      "UPDATE kot SET ready_at = ? WHERE id = ?", ready_at, id)

  /**
   * After this, unreportedSelfOrders no longer returns the order.
   */
  public fun markSelfOrderReported(remote_id: String): QueryResult<Long> = exec(arrayOf("self_order"),
      "UPDATE self_order SET reported = 1 WHERE remote_id = ?", remote_id)

  /**
   * tries also counts the successful attempt. For example, a message sent after two failures ends
   * with tries 3.
   */
  public fun markWaSent(sent_at: Long, id: Long): QueryResult<Long> = exec(arrayOf("wa_message"),
      "UPDATE wa_message SET status = 'SENT', sent_at = ?, tries = tries + 1 WHERE id = ?", sent_at, id)

  /**
   * Records a failed attempt: counts it, keeps [error], and gives the message up (FAILED) once it
   * has had [max_tries] attempts; until then it stays PENDING for another try.
   */
  public fun markWaTry(
    error: String,
    max_tries: Long,
    id: Long,
  ): QueryResult<Long> = exec(arrayOf("wa_message"), """
      |UPDATE wa_message SET tries = tries + 1, error = ?,
      |    status = CASE WHEN tries + 1 >= ? THEN 'FAILED' ELSE 'PENDING' END
      |WHERE id = ?
      """.trimMargin(), error, max_tries, id)

  /**
   * Returns 0 when there are no bills, so adding 1 gives 1 for the first bill. Cancelled bills
   * count too, because status is not filtered.
   */
  public fun maxBillNo(): Query<Long> = query(arrayOf("bill"),
      "SELECT COALESCE(MAX(bill_no), 0) FROM bill") { c -> c.getLong(0)!! }

  /** Highest KOT number issued in [start, end); 0 when none. */
  public fun maxKotNoBetween(start: Long, end: Long): Query<Long> = query(arrayOf("kot"),
      "SELECT COALESCE(MAX(kot_no), 0) FROM kot WHERE created_at >= ? AND created_at < ?",
      start, end) { c -> c.getLong(0)!! }

  /** Last outbox id recorded for a menu table: grows with every change to the menu, sizes and add-ons. */
  public fun menuDataVersion(): Query<Long> = query(
      arrayOf("sync_outbox", "category", "menu_item", "menu_variant", "menu_addon_group", "menu_addon"), """
      |SELECT COALESCE(MAX(id), 0) FROM sync_outbox
      |WHERE table_name IN ('category', 'menu_item', 'menu_variant', 'menu_addon_group', 'menu_addon')
      """.trimMargin()) { c -> c.getLong(0)!! }

  /** Distinct image file names assigned to any menu item (inactive ones included). */
  public fun menuImages(): Query<String> = query(arrayOf("menu_item"),
      "SELECT DISTINCT image FROM menu_item WHERE image IS NOT NULL AND image <> '' ORDER BY image") { c ->
    c.getString(0)!!
  }

  /**
   * Returns the item whatever its active flag. Gives no row for an unknown id.
   */
  public fun menuItemById(id: Long): Query<Menu_item> = query(arrayOf("menu_item"),
      "SELECT $MENU_ITEM_COLUMNS FROM menu_item WHERE id = ?", id) { c -> menu_item(c) }

  /**
   * Only table_id changes. Nothing here checks whether the target table already has an OPEN bill,
   * and if it does, openBillForTable returns the older one.
   */
  public fun moveBillTable(table_id: Long, id: Long): QueryResult<Long> = exec(arrayOf("bill"),
      "UPDATE bill SET table_id = ? WHERE id = ?", table_id, id)

  /** Stock movement per item and entry type in `[from, to)`; qty is the summed qty_milli. */
  public fun movementsBetween(from: Long, to: Long): Query<MovementsBetween> = query(arrayOf("stock_entry"), """
      |SELECT inventory_item_id, type, SUM(qty_milli) AS qty FROM stock_entry
      |WHERE at >= ? AND at < ?
      |GROUP BY inventory_item_id, type ORDER BY inventory_item_id, type
      """.trimMargin(), from, to) { c -> movementsBetween(c) }

  /** Self-orders still waiting to be accepted or rejected, oldest first. */
  public fun newSelfOrders(): Query<Self_order> = query(arrayOf("self_order"),
      "SELECT $SELF_ORDER_COLUMNS FROM self_order WHERE status = 'NEW' ORDER BY created_at, remote_id") { c ->
    self_order(c)
  }

  /** The next PENDING message: untried ones before retries, then in queue order. */
  public fun nextWaMessage(): Query<Wa_message> = query(arrayOf("wa_message"),
      "SELECT $WA_MESSAGE_COLUMNS FROM wa_message WHERE status = 'PENDING' ORDER BY tries, id LIMIT 1") { c ->
    wa_message(c)
  }

  /** The table's OPEN bill (the oldest, should there ever be two). */
  public fun openBillForTable(table_id: Long): Query<Bill> = query(arrayOf("bill"),
      "SELECT $BILL_COLUMNS FROM bill WHERE table_id = ? AND status = 'OPEN' ORDER BY created_at, id LIMIT 1",
      table_id) { c -> OpenBillForTableMapper(*billArgs(c)) }

  /**
   * Every OPEN bill, oldest first, whatever its order type.
   */
  public fun openBills(): Query<Bill> = query(arrayOf("bill"),
      "SELECT $BILL_COLUMNS FROM bill WHERE status = 'OPEN' ORDER BY created_at, id") { c ->
    OpenBillsMapper(*billArgs(c))
  }

  /** Self-orders not yet handled (status NEW), oldest first. */
  public fun openSelfOrders(): Query<Self_order> = query(arrayOf("self_order"),
      "SELECT $SELF_ORDER_COLUMNS FROM self_order WHERE status = 'NEW' ORDER BY created_at, remote_id") { c ->
    self_order(c)
  }

  /**
   * option_kind and option_name are matched as exact strings, so renaming a size or add-on
   * separates it from its stock lines.
   */
  public fun optionRecipeFor(
    menu_item_id: Long,
    option_kind: String,
    option_name: String,
  ): Query<Option_recipe_line> = query(arrayOf("option_recipe_line"), """
      |SELECT $OPTION_RECIPE_LINE_COLUMNS FROM option_recipe_line
      |WHERE menu_item_id = ? AND option_kind = ? AND option_name = ? ORDER BY inventory_item_id
      """.trimMargin(), menu_item_id, option_kind, option_name) { c -> option_recipe_line(c) }

  /**
   * All stock lines of the item's sizes and add-ons, grouped by kind, then name, then ingredient.
   */
  public fun optionRecipesForItem(menu_item_id: Long): Query<Option_recipe_line> =
      query(arrayOf("option_recipe_line"), """
      |SELECT $OPTION_RECIPE_LINE_COLUMNS FROM option_recipe_line
      |WHERE menu_item_id = ? ORDER BY option_kind, option_name, inventory_item_id
      """.trimMargin(), menu_item_id) { c -> option_recipe_line(c) }

  /**
   * Bills created in `[from, to)`, newest first, with the customer's name and phone and the
   * quantity of active lines. A non-empty [term] keeps only bills whose number equals
   * [bill_no] or whose customer name (case-insensitive), customer phone or aggregator order id
   * contains it.
   */
  public fun orders(
    from: Long,
    to: Long,
    term: String,
    bill_no: Long,
    limit: Long,
  ): Query<Orders> = query(arrayOf("bill", "customer", "bill_item"), """
      |SELECT b.id, b.bill_no, b.order_type, b.table_id, b.status, b.subtotal_paise, b.discount_paise,
      |  b.tax_paise, b.round_off_paise, b.total_paise, b.created_at, b.closed_at, b.cancelled_at,
      |  b.cancel_reason, b.cancelled_by, b.created_by, b.customer_id, b.printed_at, b.covers,
      |  b.waiter_id, b.note, b.delivery_charge_paise, b.container_charge_paise, b.tip_paise,
      |  b.waived_paise, b.complimentary, b.settled_by, b.aggregator_order_id, b.commission_bp,
      |  c.name AS customer_name, c.phone AS customer_phone,
      |  (SELECT COALESCE(SUM(i.qty), 0) FROM bill_item i WHERE i.bill_id = b.id AND i.status = 'ACTIVE')
      |    AS item_qty
      |FROM bill b LEFT JOIN customer c ON c.id = b.customer_id
      |WHERE b.created_at >= ?1 AND b.created_at < ?2
      |  AND (?3 = '' OR b.bill_no = ?4 OR instr(lower(c.name), lower(?3)) > 0
      |    OR instr(c.phone, ?3) > 0 OR instr(b.aggregator_order_id, ?3) > 0)
      |ORDER BY b.created_at DESC, b.id DESC
      |LIMIT ?5
      """.trimMargin(), from, to, term, bill_no, limit) { c ->
    OrdersMapper(*billArgs(c), c.getString(29), c.getString(30), c.getLong(31)!!)
  }

  /** Outbox rows past the last pushed id (setting sync.last_pushed_id; blank or unset = none pushed). */
  public fun outboxCount(): Query<Long> = query(arrayOf("sync_outbox", "setting"), """
      |SELECT COUNT(*) FROM sync_outbox
      |WHERE id > COALESCE((SELECT CAST(value AS INTEGER) FROM setting WHERE key = 'sync.last_pushed_id'), 0)
      """.trimMargin()) { c -> c.getLong(0)!! }

  /** Rows of the outlet's own data: bills, menu, categories, tables, customers and stock items. */
  public fun outletDataCount(): Query<Long> = query(
      arrayOf("bill", "menu_item", "category", "dining_table", "customer", "inventory_item"), """
      |SELECT (SELECT COUNT(*) FROM bill) + (SELECT COUNT(*) FROM menu_item)
      |  + (SELECT COUNT(*) FROM category) + (SELECT COUNT(*) FROM dining_table)
      |  + (SELECT COUNT(*) FROM customer) + (SELECT COUNT(*) FROM inventory_item)
      """.trimMargin()) { c -> c.getLong(0)!! }

  /** Net DUE per settled (PAID) bill, for the bills that still owe something. */
  public fun outstandingDue(): Query<OutstandingDue> = query(arrayOf("payment", "bill"), """
      |SELECT p.bill_id, SUM(p.amount_paise) AS due FROM payment p JOIN bill b ON b.id = p.bill_id
      |WHERE p.mode = 'DUE' AND b.status = 'PAID'
      |GROUP BY p.bill_id HAVING SUM(p.amount_paise) > 0 ORDER BY p.bill_id
      """.trimMargin()) { c -> outstandingDue(c) }

  /**
   * Counts only PAID bills, so OPEN and CANCELLED bills are excluded.
   */
  public fun paidBillCount(): Query<Long> = query(arrayOf("bill"),
      "SELECT COUNT(*) FROM bill WHERE status = 'PAID'") { c -> c.getLong(0)!! }

  /** Payments made in `[from, to)` on PAID bills, summed per mode and gateway. */
  public fun paymentTotalsBetween(from: Long, to: Long): Query<PaymentTotalsBetween> =
      query(arrayOf("payment", "bill"), """
      |SELECT p.mode, p.gateway, SUM(p.amount_paise) AS total FROM payment p JOIN bill b ON b.id = p.bill_id
      |WHERE p.created_at >= ? AND p.created_at < ? AND b.status = 'PAID'
      |GROUP BY p.mode, p.gateway ORDER BY p.mode, p.gateway
      """.trimMargin(), from, to) { c -> paymentTotalsBetween(c) }

  /** Payments made in `[from, to)`, oldest first, each with its bill's status. */
  public fun paymentsBetween(from: Long, to: Long): Query<PaymentsBetween> = query(arrayOf("payment", "bill"), """
      |SELECT p.id, p.bill_id, p.mode, p.amount_paise, p.created_at, p.gateway, p.note, p.receipt_id,
      |  b.status AS bill_status
      |FROM payment p JOIN bill b ON b.id = p.bill_id
      |WHERE p.created_at >= ? AND p.created_at < ?
      |ORDER BY p.created_at, p.id
      """.trimMargin(), from, to) { c -> paymentsBetween(c) }

  /**
   * Payments of every mode, DUE and ADVANCE included, in the order they were made.
   */
  public fun paymentsForBill(bill_id: Long): Query<Payment> = query(arrayOf("payment"),
      "SELECT $PAYMENT_COLUMNS FROM payment WHERE bill_id = ? ORDER BY created_at, id", bill_id) { c ->
    payment(c)
  }

  /** Payments of the given bills (one `?` per id; an empty collection gives no rows). */
  public fun paymentsForBills(bill_id: Collection<Long>): Query<Payment> = query(arrayOf("payment"),
      "SELECT $PAYMENT_COLUMNS FROM payment WHERE bill_id IN (${bill_id.joinToString { "?" }}) " +
          "ORDER BY bill_id, created_at, id",
      *bill_id.toTypedArray()) { c -> payment(c) }

  /** Payments on the customer's PAID bills, oldest first. */
  public fun paymentsForCustomer(customer_id: Long): Query<Payment> = query(arrayOf("payment", "bill"), """
      |SELECT p.id, p.bill_id, p.mode, p.amount_paise, p.created_at, p.gateway, p.note, p.receipt_id
      |FROM payment p JOIN bill b ON b.id = p.bill_id
      |WHERE b.customer_id = ? AND b.status = 'PAID'
      |ORDER BY p.created_at, p.id
      """.trimMargin(), customer_id) { c -> payment(c) }

  /**
   * KOTs created at or after [since] that the kitchen has not marked ready, oldest first, with
   * their bill's details; KOTs of cancelled bills are left out.
   */
  public fun pendingKots(since: Long): Query<PendingKots> = query(arrayOf("kot", "bill"), """
      |SELECT k.id, k.kot_no, k.created_at, k.bill_id, b.bill_no, b.order_type, b.table_id,
      |  b.note AS order_note, b.created_by, b.aggregator_order_id
      |FROM kot k JOIN bill b ON b.id = k.bill_id
      |WHERE k.ready_at IS NULL AND k.created_at >= ? AND b.status <> 'CANCELLED'
      |ORDER BY k.created_at, k.id
      """.trimMargin(), since) { c -> pendingKots(c) }

  /**
   * INSERT OR REPLACE replaces the row of an existing key, so the latest value wins.
   */
  public fun putSetting(key: String, value_: String): QueryResult<Long> = exec(arrayOf("setting"),
      "INSERT OR REPLACE INTO setting(key, value) VALUES (?, ?)", key, value_)

  /**
   * One row per phone that placed a QR self-order: its latest non-blank name, how many orders,
   * the total of the accepted ones and the first and last order times; latest first.
   */
  public fun qrCustomers(): Query<QrCustomers> = query(arrayOf("self_order"), """
      |SELECT s.phone,
      |  (SELECT n.customer_name FROM self_order n WHERE n.phone = s.phone AND n.customer_name <> ''
      |    ORDER BY n.created_at DESC LIMIT 1) AS name,
      |  COUNT(*) AS orders,
      |  COALESCE(SUM(CASE WHEN s.status = 'ACCEPTED' THEN s.total_paise ELSE 0 END), 0) AS accepted_paise,
      |  MIN(s.created_at) AS first_at, MAX(s.created_at) AS last_at
      |FROM self_order s WHERE s.phone <> ''
      |GROUP BY s.phone ORDER BY last_at DESC, s.phone
      """.trimMargin()) { c -> qrCustomers(c) }

  /** Customer receipts recorded in `[from, to)`, oldest first. */
  public fun receiptsBetween(from: Long, to: Long): Query<Customer_receipt> = query(arrayOf("customer_receipt"), """
      |SELECT $CUSTOMER_RECEIPT_COLUMNS FROM customer_receipt
      |WHERE created_at >= ? AND created_at < ? ORDER BY created_at, id
      """.trimMargin(), from, to) { c -> customer_receipt(c) }

  /**
   * Receipts of one customer, oldest first, with id breaking ties.
   */
  public fun receiptsForCustomer(customer_id: Long): Query<Customer_receipt> = query(arrayOf("customer_receipt"),
      "SELECT $CUSTOMER_RECEIPT_COLUMNS FROM customer_receipt WHERE customer_id = ? ORDER BY created_at, id",
      customer_id) { c -> customer_receipt(c) }

  /**
   * Base recipe of one item only. The stock lines of its sizes and add-ons come from
   * optionRecipeFor.
   */
  public fun recipeForMenuItem(menu_item_id: Long): Query<Recipe_line> = query(arrayOf("recipe_line"),
      "SELECT $RECIPE_LINE_COLUMNS FROM recipe_line WHERE menu_item_id = ? ORDER BY inventory_item_id",
      menu_item_id) { c -> recipe_line(c) }

  /**
   * Every menu item whose base recipe uses this stock item, in menu_item_id order.
   */
  public fun recipeLinesForInventory(inventory_item_id: Long): Query<Recipe_line> = query(arrayOf("recipe_line"),
      "SELECT $RECIPE_LINE_COLUMNS FROM recipe_line WHERE inventory_item_id = ? ORDER BY menu_item_id",
      inventory_item_id) { c -> recipe_line(c) }

  /**
   * The inner join drops recipe lines whose inventory_item row is missing. Lines are ordered by
   * ingredient name.
   */
  public fun recipeLinesWithNames(menu_item_id: Long): Query<RecipeLinesWithNames> =
      query(arrayOf("recipe_line", "inventory_item"), """
      |SELECT r.menu_item_id, r.inventory_item_id, r.qty_milli, i.name AS inventory_name, i.unit
      |FROM recipe_line r JOIN inventory_item i ON i.id = r.inventory_item_id
      |WHERE r.menu_item_id = ? ORDER BY i.name, i.id
      """.trimMargin(), menu_item_id) { c -> recipeLinesWithNames(c) }

  /**
   * After this, customerPriceFor finds no row for the pair.
   */
  public fun removeCustomerPrice(customer_id: Long, menu_item_id: Long): QueryResult<Long> =
      exec(arrayOf("customer_price"),
      "DELETE FROM customer_price WHERE customer_id = ? AND menu_item_id = ?", customer_id, menu_item_id)

  /**
   * Changes only the line's unit price. The bill's stored totals stay as they were until
   * updateBillTotals writes new ones.
   */
  public fun repriceBillItem(unit_price_paise: Long, id: Long): QueryResult<Long> = exec(arrayOf("bill_item"),
      "UPDATE bill_item SET unit_price_paise = ? WHERE id = ?", unit_price_paise, id)

  /** Deactivates the item's add-on groups (rows are kept). */
  public fun retireAddonGroups(menu_item_id: Long): QueryResult<Long> = exec(arrayOf("menu_addon_group"),
      "UPDATE menu_addon_group SET active = 0 WHERE menu_item_id = ? AND active <> 0", menu_item_id)

  /** Deactivates the item's add-ons (rows are kept). */
  public fun retireAddons(menu_item_id: Long): QueryResult<Long> = exec(arrayOf("menu_addon"),
      "UPDATE menu_addon SET active = 0 WHERE menu_item_id = ? AND active <> 0", menu_item_id)

  /** Deactivates the item's sizes (rows are kept). */
  public fun retireVariants(menu_item_id: Long): QueryResult<Long> = exec(arrayOf("menu_variant"),
      "UPDATE menu_variant SET active = 0 WHERE menu_item_id = ? AND active <> 0", menu_item_id)

  /**
   * Customers whose name (case-insensitive) or phone contains [term]; favourites first, then the
   * most recently updated.
   */
  public fun searchCustomers(term: String, limit: Long): Query<Customer> = query(arrayOf("customer"), """
      |SELECT $CUSTOMER_COLUMNS FROM customer
      |WHERE instr(lower(name), lower(?1)) > 0 OR instr(phone, ?1) > 0
      |ORDER BY is_favorite DESC, updated_at DESC, id DESC
      |LIMIT ?2
      """.trimMargin(), term, limit) { c -> customer(c) }

  /**
   * Gives no row for an unknown remote_id.
   */
  public fun selfOrderById(remote_id: String): Query<Self_order> = query(arrayOf("self_order"),
      "SELECT $SELF_ORDER_COLUMNS FROM self_order WHERE remote_id = ?", remote_id) { c -> self_order(c) }

  /**
   * Lines of one self-order in the order they were inserted.
   */
  public fun selfOrderLines(remote_id: String): Query<Self_order_line> = query(arrayOf("self_order_line"),
      "SELECT $SELF_ORDER_LINE_COLUMNS FROM self_order_line WHERE remote_id = ? ORDER BY id", remote_id) { c ->
    self_order_line(c)
  }

  /**
   * Self-orders whose outcome linked them to this bill through handleSelfOrder's bill_id.
   */
  public fun selfOrdersForBill(bill_id: Long): Query<Self_order> = query(arrayOf("self_order"),
      "SELECT $SELF_ORDER_COLUMNS FROM self_order WHERE bill_id = ? ORDER BY created_at, remote_id", bill_id) { c ->
    self_order(c)
  }

  /** Sets every menu item's GST rate except the item [id] (the hidden open-item entry; -1 = none). */
  public fun setAllItemsGst(
    tax_rate_bp: Long,
    updated_at: Long,
    id: Long,
  ): QueryResult<Long> = exec(arrayOf("menu_item"),
      "UPDATE menu_item SET tax_rate_bp = ?, updated_at = ? WHERE id <> ?", tax_rate_bp, updated_at, id)

  /**
   * Sets the external order id that orders() and pendingKots return.
   */
  public fun setBillAggregatorId(aggregator_order_id: String, id: Long): QueryResult<Long> = exec(arrayOf("bill"),
      "UPDATE bill SET aggregator_order_id = ? WHERE id = ?", aggregator_order_id, id)

  /**
   * Both charges are overwritten together. Stored totals are not recomputed here.
   */
  public fun setBillCharges(
    delivery_charge_paise: Long,
    container_charge_paise: Long,
    id: Long,
  ): QueryResult<Long> = exec(arrayOf("bill"),
      "UPDATE bill SET delivery_charge_paise = ?, container_charge_paise = ? WHERE id = ?",
      delivery_charge_paise, container_charge_paise, id)

  /**
   * Stores commission_bp as given, for the bill only.
   */
  public fun setBillCommission(commission_bp: Long, id: Long): QueryResult<Long> = exec(arrayOf("bill"),
      "UPDATE bill SET commission_bp = ? WHERE id = ?", commission_bp, id)

  /**
   * Stores the flag as given. Totals are not changed here.
   */
  public fun setBillComplimentary(complimentary: Long, id: Long): QueryResult<Long> = exec(arrayOf("bill"),
      "UPDATE bill SET complimentary = ? WHERE id = ?", complimentary, id)

  /**
   * Overwrites the bill's covers with the given value.
   */
  public fun setBillCovers(covers: Long, id: Long): QueryResult<Long> = exec(arrayOf("bill"),
      "UPDATE bill SET covers = ? WHERE id = ?", covers, id)

  /**
   * NULL detaches the customer. Customer queries then stop counting the bill.
   */
  public fun setBillCustomer(customer_id: Long?, id: Long): QueryResult<Long> = exec(arrayOf("bill"),
      "UPDATE bill SET customer_id = ? WHERE id = ?", customer_id, id)

  /**
   * Overwrites the whole bill note. pendingKots returns it as order_note.
   */
  public fun setBillNote(note: String, id: Long): QueryResult<Long> = exec(arrayOf("bill"),
      "UPDATE bill SET note = ? WHERE id = ?", note, id)

  /**
   * Only order_type changes. Charges and totals are left as they are.
   */
  public fun setBillOrderType(order_type: String, id: Long): QueryResult<Long> = exec(arrayOf("bill"),
      "UPDATE bill SET order_type = ? WHERE id = ?", order_type, id)

  /**
   * Writes tip, waived amount and settler together. settled_by may be NULL.
   */
  public fun setBillSettlement(
    tip_paise: Long,
    waived_paise: Long,
    settled_by: String?,
    id: Long,
  ): QueryResult<Long> = exec(arrayOf("bill"),
      "UPDATE bill SET tip_paise = ?, waived_paise = ?, settled_by = ? WHERE id = ?",
      tip_paise, waived_paise, settled_by, id)

  /**
   * NULL clears the waiter.
   */
  public fun setBillWaiter(waiter_id: Long?, id: Long): QueryResult<Long> = exec(arrayOf("bill"),
      "UPDATE bill SET waiter_id = ? WHERE id = ?", waiter_id, id)

  /**
   * Changes only sort_order. Categories with equal sort_order then order by name.
   */
  public fun setCategorySort(sort_order: Long, id: Long): QueryResult<Long> = exec(arrayOf("category"),
      "UPDATE category SET sort_order = ? WHERE id = ?", sort_order, id)

  /**
   * Also bumps updated_at, which moves the customer up in searchCustomers among non-favourites.
   */
  public fun setCustomerGstin(gstin: String, updated_at: Long, id: Long): QueryResult<Long> =
      exec(arrayOf("customer"),
      "UPDATE customer SET gstin = ?, updated_at = ? WHERE id = ?", gstin, updated_at, id)

  /**
   * Sets (or replaces) the customer's price for the item. OR REPLACE, not an upsert: the
   * sync_doc trigger's INSERT OR REPLACE fails on an upsert's DO UPDATE path.
   */
  public fun setCustomerPrice(
    customer_id: Long,
    menu_item_id: Long,
    price_paise: Long,
  ): QueryResult<Long> = exec(arrayOf("customer_price"),
      "INSERT OR REPLACE INTO customer_price(customer_id, menu_item_id, price_paise) VALUES (?, ?, ?)",
      customer_id, menu_item_id, price_paise)

  /**
   * Marks a menu item, not a customer, as a favourite and bumps its updated_at.
   */
  public fun setFavorite(is_favorite: Long, updated_at: Long, id: Long): QueryResult<Long> =
      exec(arrayOf("menu_item"),
      "UPDATE menu_item SET is_favorite = ?, updated_at = ? WHERE id = ?", is_favorite, updated_at, id)

  /**
   * Writes the pack name and size together.
   */
  public fun setInventoryPack(
    pack_name: String,
    pack_size_milli: Long,
    id: Long,
  ): QueryResult<Long> = exec(arrayOf("inventory_item"),
      "UPDATE inventory_item SET pack_name = ?, pack_size_milli = ? WHERE id = ?",
      pack_name, pack_size_milli, id)

  /**
   * Overwrites the line's note. itemsForBillsBetween returns it.
   */
  public fun setItemNote(note: String, id: Long): QueryResult<Long> = exec(arrayOf("bill_item"),
      "UPDATE bill_item SET note = ? WHERE id = ?", note, id)

  /**
   * Inactive items drop out of activeMenuItems but stay in allMenuItems. Bills already taken keep
   * their own copied names and prices.
   */
  public fun setMenuItemActive(active: Long, updated_at: Long, id: Long): QueryResult<Long> =
      exec(arrayOf("menu_item"),
      "UPDATE menu_item SET active = ?, updated_at = ? WHERE id = ?", active, updated_at, id)

  /**
   * NULL or '' clears the image, and menuImages skips both.
   */
  public fun setMenuItemImage(image: String?, updated_at: Long, id: Long): QueryResult<Long> =
      exec(arrayOf("menu_item"),
      "UPDATE menu_item SET image = ?, updated_at = ? WHERE id = ?", image, updated_at, id)

  /**
   * NULL clears num_code. updated_at is bumped too.
   */
  public fun setNumCode(num_code: String?, updated_at: Long, id: Long): QueryResult<Long> =
      exec(arrayOf("menu_item"),
      "UPDATE menu_item SET num_code = ?, updated_at = ? WHERE id = ?", num_code, updated_at, id)

  /**
   * Sets only open_price. updateMenuItem leaves this column alone.
   */
  public fun setOpenPrice(open_price: Long, updated_at: Long, id: Long): QueryResult<Long> =
      exec(arrayOf("menu_item"),
      "UPDATE menu_item SET open_price = ?, updated_at = ? WHERE id = ?", open_price, updated_at, id)

  /**
   * promise_date may be NULL. promise_note is always written with it.
   */
  public fun setPromise(
    promise_date: String?,
    promise_note: String,
    updated_at: Long,
    id: Long,
  ): QueryResult<Long> = exec(arrayOf("customer"),
      "UPDATE customer SET promise_date = ?, promise_note = ?, updated_at = ? WHERE id = ?",
      promise_date, promise_note, updated_at, id)

  /**
   * Overwrites the table's area text.
   */
  public fun setTableArea(area: String, id: Long): QueryResult<Long> = exec(arrayOf("dining_table"),
      "UPDATE dining_table SET area = ? WHERE id = ?", area, id)

  /**
   * Stores the user's discount cap as given.
   */
  public fun setUserMaxDiscount(max_discount_bp: Long, id: Long): QueryResult<Long> =
      exec(arrayOf("app_user"),
      "UPDATE app_user SET max_discount_bp = ? WHERE id = ?", max_discount_bp, id)

  /**
   * Switches a campaign on or off without touching last_run.
   */
  public fun setWaCampaignActive(active: Long, id: Long): QueryResult<Long> = exec(arrayOf("wa_campaign"),
      "UPDATE wa_campaign SET active = ? WHERE id = ?", active, id)

  /**
   * NULL clears last_run.
   */
  public fun setWaCampaignRun(last_run: String?, id: Long): QueryResult<Long> = exec(arrayOf("wa_campaign"),
      "UPDATE wa_campaign SET last_run = ? WHERE id = ?", last_run, id)

  /** Each item's balance (signed qty_milli summed) from the movements before [at]. */
  public fun stockBefore(at: Long): Query<StockBefore> = query(arrayOf("stock_entry"), """
      |SELECT inventory_item_id, COALESCE(SUM(qty_milli), 0) AS qty FROM stock_entry
      |WHERE at < ? GROUP BY inventory_item_id ORDER BY inventory_item_id
      """.trimMargin(), at) { c -> stockBefore(c) }

  /**
   * Individual movements in [from, to), oldest first. movementsBetween returns the same window
   * summed per item and type.
   */
  public fun stockEntriesBetween(from: Long, to: Long): Query<Stock_entry> = query(arrayOf("stock_entry"),
      "SELECT $STOCK_ENTRY_COLUMNS FROM stock_entry WHERE at >= ? AND at < ? ORDER BY at, id",
      from, to) { c -> stock_entry(c) }

  /**
   * Stock movements that carry this bill id as ref_bill_id, in insertion order.
   */
  public fun stockEntriesForBill(ref_bill_id: Long): Query<Stock_entry> = query(arrayOf("stock_entry"),
      "SELECT $STOCK_ENTRY_COLUMNS FROM stock_entry WHERE ref_bill_id = ? ORDER BY id",
      ref_bill_id) { c -> stock_entry(c) }

  /** STOP: the customer with this (normalized, 10-digit) phone gets no more offers. */
  public fun stopWaPhone(updated_at: Long, phone: String): QueryResult<Long> = exec(arrayOf("customer"),
      "UPDATE customer SET no_updates = 1, updated_at = ? WHERE phone = ?", updated_at, phone)

  /** Accepted / rejected self-orders whose status the cloud has not been told yet, oldest first. */
  public fun unreportedSelfOrders(): Query<Self_order> = query(arrayOf("self_order"), """
      |SELECT $SELF_ORDER_COLUMNS FROM self_order
      |WHERE status IN ('ACCEPTED', 'REJECTED') AND reported = 0
      |ORDER BY handled_at, created_at
      """.trimMargin()) { c -> self_order(c) }

  /** Active lines of the bill not yet on a KOT, in the order they were added. */
  public fun unsentItemsForBill(bill_id: Long): Query<Bill_item> = query(arrayOf("bill_item"),
      "SELECT $BILL_ITEM_COLUMNS FROM bill_item WHERE bill_id = ? AND kot_id IS NULL AND status = 'ACTIVE' ORDER BY id",
      bill_id) { c -> bill_item(c) }

  /**
   * Changes only qty. Stored bill totals stay as they were until updateBillTotals runs.
   */
  public fun updateBillItemQty(qty: Long, id: Long): QueryResult<Long> = exec(arrayOf("bill_item"),
      "UPDATE bill_item SET qty = ? WHERE id = ?", qty, id)

  /**
   * Writes all five totals in one statement, so they change together.
   */
  public fun updateBillTotals(
    subtotal_paise: Long,
    discount_paise: Long,
    tax_paise: Long,
    round_off_paise: Long,
    total_paise: Long,
    id: Long,
  ): QueryResult<Long> = exec(arrayOf("bill"), """
      |UPDATE bill SET subtotal_paise = ?, discount_paise = ?, tax_paise = ?, round_off_paise = ?,
      |total_paise = ? WHERE id = ?
      """.trimMargin(), subtotal_paise, discount_paise, tax_paise, round_off_paise, total_paise, id)

  /**
   * Name, sort order and active flag are written together. Passing active 0 hides the category
   * from activeCategories.
   */
  public fun updateCategory(
    name: String,
    sort_order: Long,
    active: Long,
    id: Long,
  ): QueryResult<Long> = exec(arrayOf("category"),
      "UPDATE category SET name = ?, sort_order = ?, active = ? WHERE id = ?", name, sort_order, active, id)

  /**
   * The phone number is not changed here.
   */
  public fun updateCustomer(
    name: String,
    note: String,
    locality: String,
    updated_at: Long,
    id: Long,
  ): QueryResult<Long> = exec(arrayOf("customer"),
      "UPDATE customer SET name = ?, note = ?, locality = ?, updated_at = ? WHERE id = ?",
      name, note, locality, updated_at, id)

  /**
   * Parameter names differ from the columns: birthDate maps to birth_date, noUpdates to
   * no_updates, favorite to is_favorite and now to updated_at.
   */
  public fun updateCustomerDetails(
    email: String,
    birthDate: String?,
    anniversary: String?,
    noUpdates: Long,
    favorite: Long,
    tags: String,
    now: Long,
    id: Long,
  ): QueryResult<Long> = exec(arrayOf("customer"), """
      |UPDATE customer SET email = ?, birth_date = ?, anniversary = ?, no_updates = ?, is_favorite = ?,
      |tags = ?, updated_at = ? WHERE id = ?
      """.trimMargin(), email, birthDate, anniversary, noUpdates, favorite, tags, now, id)

  /**
   * pack_name and pack_size_milli are not touched here. setInventoryPack writes them.
   */
  public fun updateInventoryItem(
    name: String,
    unit: String,
    low_stock_milli: Long,
    active: Long,
    id: Long,
  ): QueryResult<Long> = exec(arrayOf("inventory_item"),
      "UPDATE inventory_item SET name = ?, unit = ?, low_stock_milli = ?, active = ? WHERE id = ?",
      name, unit, low_stock_milli, active, id)

  /**
   * open_price and image are not touched here. setOpenPrice and setMenuItemImage write them.
   */
  public fun updateMenuItem(
    category_id: Long,
    name: String,
    short_code: String?,
    price_paise: Long,
    tax_rate_bp: Long,
    price_includes_tax: Long,
    food_type: String,
    active: Long,
    updated_at: Long,
    is_favorite: Long,
    num_code: String?,
    online_price_paise: Long?,
    id: Long,
  ): QueryResult<Long> = exec(arrayOf("menu_item"), """
      |UPDATE menu_item SET category_id = ?, name = ?, short_code = ?, price_paise = ?, tax_rate_bp = ?,
      |price_includes_tax = ?, food_type = ?, active = ?, updated_at = ?, is_favorite = ?, num_code = ?,
      |online_price_paise = ? WHERE id = ?
      """.trimMargin(), category_id, name, short_code, price_paise, tax_rate_bp, price_includes_tax,
      food_type, active, updated_at, is_favorite, num_code, online_price_paise, id)

  /**
   * Renames the table and sets its active flag. area is left alone.
   */
  public fun updateTable(name: String, active: Long, id: Long): QueryResult<Long> =
      exec(arrayOf("dining_table"),
      "UPDATE dining_table SET name = ?, active = ? WHERE id = ?", name, active, id)

  /**
   * pin_hash is not changed here. updateUserPin writes it.
   */
  public fun updateUser(
    name: String,
    role: String,
    active: Long,
    id: Long,
  ): QueryResult<Long> = exec(arrayOf("app_user"),
      "UPDATE app_user SET name = ?, role = ?, active = ? WHERE id = ?", name, role, active, id)

  /**
   * Stores the hash as received, so the caller must hash the new PIN first.
   */
  public fun updateUserPin(pin_hash: String, id: Long): QueryResult<Long> = exec(arrayOf("app_user"),
      "UPDATE app_user SET pin_hash = ? WHERE id = ?", pin_hash, id)

  /**
   * Every editable waiter field is written at once.
   */
  public fun updateWaiter(
    name: String,
    phone: String,
    active: Long,
    note: String,
    id: Long,
  ): QueryResult<Long> = exec(arrayOf("waiter"),
      "UPDATE waiter SET name = ?, phone = ?, active = ?, note = ? WHERE id = ?",
      name, phone, active, note, id)

  /**
   * Returns the user whatever their active flag.
   */
  public fun userById(id: Long): Query<App_user> = query(arrayOf("app_user"),
      "SELECT $APP_USER_COLUMNS FROM app_user WHERE id = ?", id) { c -> app_user(c) }

  /**
   * Counts inactive users too, so deactivating everyone still gives a non-zero count.
   */
  public fun userCount(): Query<Long> = query(arrayOf("app_user"),
      "SELECT COUNT(*) FROM app_user") { c -> c.getLong(0)!! }

  /**
   * Returns the size whatever its active flag, so a size retired after it was ordered still
   * resolves.
   */
  public fun variantById(id: Long): Query<Menu_variant> = query(arrayOf("menu_variant"),
      "SELECT $MENU_VARIANT_COLUMNS FROM menu_variant WHERE id = ?", id) { c -> menu_variant(c) }

  /**
   * Keeps the row and its kot_id. The line stops counting in activeItemsForBill, itemsForKot,
   * unsentItemsForBill and the item_qty of orders, but itemsForBillsBetween still returns it with
   * status VOID.
   */
  public fun voidBillItem(void_reason: String?, id: Long): QueryResult<Long> = exec(arrayOf("bill_item"),
      "UPDATE bill_item SET status = 'VOID', void_reason = ? WHERE id = ?", void_reason, id)

  /** Every customer with the time of their last paid bill (null = never visited). */
  public fun waAudienceRows(): Query<WaAudienceRows> = query(arrayOf("customer", "bill"), """
      |SELECT c.id, c.phone, c.name, c.no_updates, MAX(b.created_at) AS last_visit
      |FROM customer c LEFT JOIN bill b ON b.customer_id = c.id AND b.status = 'PAID'
      |GROUP BY c.id ORDER BY c.id
      """.trimMargin()) { c -> waAudienceRows(c) }

  /** Campaigns, newest first. */
  public fun waCampaigns(): Query<Wa_campaign> = query(arrayOf("wa_campaign"),
      "SELECT $WA_CAMPAIGN_COLUMNS FROM wa_campaign ORDER BY created_at DESC, id DESC") { c -> wa_campaign(c) }

  /** Rows changed by the connection's last INSERT / UPDATE / DELETE. */
  public fun waChanges(): Query<Long> = query(emptyArray(),
      "SELECT changes()") { c -> c.getLong(0)!! }

  /** Messages queued since [created_at], counted per status. */
  public fun waCounts(created_at: Long): Query<WaCounts> = query(arrayOf("wa_message"),
      "SELECT status, COUNT(*) AS n FROM wa_message WHERE created_at >= ? GROUP BY status ORDER BY status",
      created_at) { c -> waCounts(c) }

  /** The newest messages first, at most [limit]. */
  public fun waRecent(limit: Long): Query<Wa_message> = query(arrayOf("wa_message"),
      "SELECT $WA_MESSAGE_COLUMNS FROM wa_message ORDER BY created_at DESC, id DESC LIMIT ?",
      limit) { c -> wa_message(c) }

  /** Messages sent at or after [sent_at]. */
  public fun waSentSince(sent_at: Long): Query<Long> = query(arrayOf("wa_message"),
      "SELECT COUNT(*) FROM wa_message WHERE status = 'SENT' AND sent_at >= ?", sent_at) { c -> c.getLong(0)!! }

  /**
   * For each stock item, returns the unit cost of its most recent entry with a positive cost,
   * latest at first and then highest id. Entries with a zero, negative or NULL cost never count,
   * and items with no such entry are absent. The inner query runs again for each candidate row.
   */
  public fun latestUnitCosts(): Query<LatestUnitCosts> = query(arrayOf("stock_entry"), """
      |SELECT s.inventory_item_id, s.unit_cost_paise FROM stock_entry s
      |WHERE s.unit_cost_paise > 0 AND s.id = (
      |  SELECT l.id FROM stock_entry l WHERE l.inventory_item_id = s.inventory_item_id AND l.unit_cost_paise > 0
      |  ORDER BY l.at DESC, l.id DESC LIMIT 1)
      """.trimMargin()) { c -> latestUnitCosts(c) }

  /**
   * Columns 0 to 4 go through the vendor reader, and the two totals are passed to the caller's
   * mapper. purchased divides qty_milli × unit_cost_paise by 1000 for each PURCHASE entry before
   * summing, so each entry is truncated on its own. For example, 1500 × 3 / 1000 gives 4. paid
   * sums the vendor's payments, and both totals are 0 for a vendor with none.
   */
  public fun <T : Any> vendorTotals(mapper: (vendor: Vendor, purchased_paise: Long, paid_paise: Long) -> T): Query<T> =
      query(arrayOf("vendor", "stock_entry", "vendor_payment"), """
      |SELECT v.id, v.name, v.phone, v.active, v.created_at,
      |  (SELECT COALESCE(SUM(s.qty_milli * s.unit_cost_paise / 1000), 0) FROM stock_entry s
      |    WHERE s.vendor_id = v.id AND s.type = 'PURCHASE'),
      |  (SELECT COALESCE(SUM(p.amount_paise), 0) FROM vendor_payment p WHERE p.vendor_id = v.id)
      |FROM vendor v ORDER BY v.name, v.id
      """.trimMargin()) { c -> mapper(vendor(c), c.getLong(5)!!, c.getLong(6)!!) }

  // ROWS

  // Column lists in each row class's field order; reads select them in this order.
  private val APP_USER_COLUMNS = "id, name, role, pin_hash, active, max_discount_bp"
  /**
   * Seven columns. detail is the only nullable one in the reader.
   */
  private val AUDIT_LOG_COLUMNS = "id, at, actor, action, entity, entity_id, detail"
  /**
   * 29 columns. billArgs reads positions 0 to 28 in this order, and orders() appends
   * customer_name, customer_phone and item_qty at 29 to 31.
   */
  private val BILL_COLUMNS =
      "id, bill_no, order_type, table_id, status, subtotal_paise, discount_paise, tax_paise, round_off_paise, total_paise, created_at, closed_at, cancelled_at, cancel_reason, cancelled_by, created_by, customer_id, printed_at, covers, waiter_id, note, delivery_charge_paise, container_charge_paise, tip_paise, waived_paise, complimentary, settled_by, aggregator_order_id, commission_bp"
  /**
   * target_id, at position 3, is read as nullable.
   */
  private val BILL_DISCOUNT_COLUMNS =
      "id, bill_id, scope, target_id, kind, value, amount_paise, reason"
  /**
   * 13 columns. itemsForBillsBetween spells out the same list with bi. prefixes and puts bill
   * fields after it, so a change here must be repeated there.
   */
  private val BILL_ITEM_COLUMNS =
      "id, bill_id, menu_item_id, name_snapshot, unit_price_paise, price_includes_tax, tax_rate_bp, qty, kot_id, status, void_reason, options_key, note"
  private val CASH_ENTRY_COLUMNS = "id, at, type, amount_paise, note, actor"
  private val CATEGORY_COLUMNS = "id, name, sort_order, active"
  /**
   * 16 columns. customersWithDue spells out this list by hand ahead of due and oldest, so the two
   * must keep the same order.
   */
  private val CUSTOMER_COLUMNS =
      "id, phone, name, note, created_at, updated_at, locality, email, birth_date, anniversary, no_updates, is_favorite, tags, gstin, promise_date, promise_note"
  private val CUSTOMER_PRICE_COLUMNS = "customer_id, menu_item_id, price_paise"
  private val CUSTOMER_RECEIPT_COLUMNS =
      "id, customer_id, amount_paise, mode, advance_paise, note, created_at, created_by"
  /**
   * cash_counted_paise, at position 7, is the nullable column.
   */
  private val DAY_END_COLUMNS =
      "id, business_date, closed_at, closed_by, bills, net_sales_paise, cash_expected_paise, cash_counted_paise, note"
  /**
   * area is last. It is set only through setTableArea.
   */
  private val DINING_TABLE_COLUMNS = "id, name, active, area"
  /**
   * The pack fields come last. setInventoryPack writes them.
   */
  private val INVENTORY_ITEM_COLUMNS =
      "id, name, unit, low_stock_milli, active, pack_name, pack_size_milli"
  /**
   * ready_at is last and nullable. pendingKots tests it for NULL.
   */
  private val KOT_COLUMNS = "id, bill_id, kot_no, created_at, ready_at"
  private val MENU_ADDON_COLUMNS =
      "id, menu_item_id, group_id, name, price_paise, sort_order, active"
  private val MENU_ADDON_GROUP_COLUMNS =
      "id, menu_item_id, name, min_select, max_select, sort_order, active"
  /**
   * online_price_paise is last and nullable.
   */
  private val MENU_VARIANT_COLUMNS =
      "id, menu_item_id, name, price_paise, sort_order, active, online_price_paise"
  private val OPTION_RECIPE_LINE_COLUMNS =
      "menu_item_id, option_kind, option_name, inventory_item_id, qty_milli"
  /**
   * 8 columns. paymentsForCustomer and paymentsBetween repeat this list with p. prefixes, so a
   * change here must be repeated there.
   */
  private val PAYMENT_COLUMNS =
      "id, bill_id, mode, amount_paise, created_at, gateway, note, receipt_id"
  private val RECIPE_LINE_COLUMNS = "menu_item_id, inventory_item_id, qty_milli"
  /**
   * Begins with the string remote_id, which the writes use as the row key, so the self_order
   * reader starts with getString.
   */
  private val SELF_ORDER_COLUMNS =
      "remote_id, table_id, table_name, customer_name, phone, car_number, car_colour, spot, note, total_paise, status, reason, bill_id, created_at, handled_at, handled_by, reported"
  private val SELF_ORDER_LINE_COLUMNS =
      "id, remote_id, menu_item_id, variant_id, addon_ids, qty, name, unit_price_paise"
  private val SETTING_COLUMNS = "key, value"
  private val STOCK_ENTRY_COLUMNS =
      "id, inventory_item_id, at, type, qty_milli, ref_bill_id, note"
  private val SYNC_OUTBOX_COLUMNS = "id, table_name, row_id, changed_at"
  private val WAITER_COLUMNS = "id, name, phone, active, note"
  /**
   * 16 columns. hsn is last and read non-null, so itemsForBillsBetween wraps it in COALESCE for
   * lines whose menu item row is missing.
   */
  private val MENU_ITEM_COLUMNS =
      "id, category_id, name, short_code, price_paise, tax_rate_bp, price_includes_tax, food_type, active, updated_at, is_favorite, num_code, open_price, online_price_paise, image, hsn"
  private val VENDOR_PAYMENT_COLUMNS =
      "id, vendor_id, amount_paise, mode, note, created_at, created_by"
  private val WA_CAMPAIGN_COLUMNS =
      "id, message, audience, repeat_weekday, last_run, active, created_at"
  /**
   * 12 columns. tries and status are what markWaTry and nextWaMessage work on.
   */
  private val WA_MESSAGE_COLUMNS =
      "id, kind, campaign_id, customer_id, phone, body, status, tries, error, dedupe_key, created_at, sent_at"

  // Row readers: column o holds the row class's first field.
  private fun app_user(c: SqlCursor, o: Int = 0): App_user = App_user(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getString(o + 2)!!, c.getString(o + 3)!!, c.getLong(o + 4)!!,
      c.getLong(o + 5)!!,
  )

  /**
   * detail, at o+6, is the only nullable field.
   */
  private fun audit_log(c: SqlCursor, o: Int = 0): Audit_log = Audit_log(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getString(o + 2)!!, c.getString(o + 3)!!, c.getString(o + 4)!!,
      c.getLong(o + 5)!!, c.getString(o + 6),
  )

  private fun bill(c: SqlCursor, o: Int = 0): Bill = Bill(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3), c.getString(o + 4)!!,
      c.getLong(o + 5)!!, c.getLong(o + 6)!!, c.getLong(o + 7)!!, c.getLong(o + 8)!!, c.getLong(o + 9)!!,
      c.getLong(o + 10)!!, c.getLong(o + 11), c.getLong(o + 12), c.getString(o + 13), c.getString(o + 14),
      c.getString(o + 15)!!, c.getLong(o + 16), c.getLong(o + 17), c.getLong(o + 18)!!, c.getLong(o + 19),
      c.getString(o + 20)!!, c.getLong(o + 21)!!, c.getLong(o + 22)!!, c.getLong(o + 23)!!,
      c.getLong(o + 24)!!, c.getLong(o + 25)!!, c.getString(o + 26), c.getString(o + 27)!!,
      c.getLong(o + 28)!!,
  )

  /** The bill columns as the FunctionN row mappers take them. */
  private fun billArgs(c: SqlCursor, o: Int = 0): Array<Any?> = arrayOf(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3), c.getString(o + 4)!!,
      c.getLong(o + 5)!!, c.getLong(o + 6)!!, c.getLong(o + 7)!!, c.getLong(o + 8)!!, c.getLong(o + 9)!!,
      c.getLong(o + 10)!!, c.getLong(o + 11), c.getLong(o + 12), c.getString(o + 13), c.getString(o + 14),
      c.getString(o + 15)!!, c.getLong(o + 16), c.getLong(o + 17), c.getLong(o + 18)!!, c.getLong(o + 19),
      c.getString(o + 20)!!, c.getLong(o + 21)!!, c.getLong(o + 22)!!, c.getLong(o + 23)!!,
      c.getLong(o + 24)!!, c.getLong(o + 25)!!, c.getString(o + 26), c.getString(o + 27)!!,
      c.getLong(o + 28)!!,
  )

  /**
   * target_id, at o+3, is nullable. Every other field is read with !!.
   */
  private fun bill_discount(c: SqlCursor, o: Int = 0): Bill_discount = Bill_discount(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3), c.getString(o + 4)!!,
      c.getLong(o + 5)!!, c.getLong(o + 6)!!, c.getString(o + 7)!!,
  )

  /**
   * kot_id (o+8) and void_reason (o+10) are the nullable fields. options_key and note are read
   * with !!, so a NULL in either would throw.
   */
  private fun bill_item(c: SqlCursor, o: Int = 0): Bill_item = Bill_item(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getLong(o + 2)!!, c.getString(o + 3)!!, c.getLong(o + 4)!!,
      c.getLong(o + 5)!!, c.getLong(o + 6)!!, c.getLong(o + 7)!!, c.getLong(o + 8), c.getString(o + 9)!!,
      c.getString(o + 10), c.getString(o + 11)!!, c.getString(o + 12)!!,
  )

  private fun cash_entry(c: SqlCursor, o: Int = 0): Cash_entry = Cash_entry(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3)!!, c.getString(o + 4)!!,
      c.getString(o + 5)!!,
  )

  private fun category(c: SqlCursor, o: Int = 0): Category = Category(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getLong(o + 2)!!, c.getLong(o + 3)!!,
  )

  /**
   * birth_date, anniversary and promise_date are read as nullable. The other text fields use !!.
   */
  private fun customer(c: SqlCursor, o: Int = 0): Customer = Customer(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getString(o + 2)!!, c.getString(o + 3)!!, c.getLong(o + 4)!!,
      c.getLong(o + 5)!!, c.getString(o + 6)!!, c.getString(o + 7)!!, c.getString(o + 8), c.getString(o + 9),
      c.getLong(o + 10)!!, c.getLong(o + 11)!!, c.getString(o + 12)!!, c.getString(o + 13)!!,
      c.getString(o + 14), c.getString(o + 15)!!,
  )

  private fun customerPrices(c: SqlCursor, o: Int = 0): CustomerPrices = CustomerPrices(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3)!!,
  )

  /**
   * last_visit, at o+8, stays nullable because a customer with no bills has no MAX(created_at).
   * The other sums are made non-null by COALESCE.
   */
  private fun customerSummaries(c: SqlCursor, o: Int = 0): CustomerSummaries = CustomerSummaries(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getString(o + 2)!!, c.getString(o + 3)!!, c.getLong(o + 4)!!,
      c.getLong(o + 5)!!, c.getLong(o + 6)!!, c.getLong(o + 7)!!, c.getLong(o + 8), c.getLong(o + 9)!!,
  )

  private fun customer_price(c: SqlCursor, o: Int = 0): Customer_price = Customer_price(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getLong(o + 2)!!,
  )

  /**
   * All eight fields are read with !!, so no receipt column may be NULL.
   */
  private fun customer_receipt(c: SqlCursor, o: Int = 0): Customer_receipt = Customer_receipt(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getLong(o + 2)!!, c.getString(o + 3)!!, c.getLong(o + 4)!!,
      c.getString(o + 5)!!, c.getLong(o + 6)!!, c.getString(o + 7)!!,
  )

  /**
   * The first sixteen positions follow CUSTOMER_COLUMNS. due is at o+16, and oldest at o+17 is
   * nullable.
   */
  private fun customersWithDue(c: SqlCursor, o: Int = 0): CustomersWithDue = CustomersWithDue(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getString(o + 2)!!, c.getString(o + 3)!!, c.getLong(o + 4)!!,
      c.getLong(o + 5)!!, c.getString(o + 6)!!, c.getString(o + 7)!!, c.getString(o + 8), c.getString(o + 9),
      c.getLong(o + 10)!!, c.getLong(o + 11)!!, c.getString(o + 12)!!, c.getString(o + 13)!!,
      c.getString(o + 14), c.getString(o + 15)!!, c.getLong(o + 16)!!, c.getLong(o + 17),
  )

  /**
   * cash_counted_paise, at o+7, is the nullable field.
   */
  private fun day_end(c: SqlCursor, o: Int = 0): Day_end = Day_end(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getLong(o + 2)!!, c.getString(o + 3)!!, c.getLong(o + 4)!!,
      c.getLong(o + 5)!!, c.getLong(o + 6)!!, c.getLong(o + 7), c.getString(o + 8)!!,
  )

  private fun dining_table(c: SqlCursor, o: Int = 0): Dining_table = Dining_table(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getLong(o + 2)!!, c.getString(o + 3)!!,
  )

  /**
   * pack_name and pack_size_milli are read with !!, so they must have non-NULL defaults.
   */
  private fun inventory_item(c: SqlCursor, o: Int = 0): Inventory_item = Inventory_item(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3)!!, c.getLong(o + 4)!!,
      c.getString(o + 5)!!, c.getLong(o + 6)!!,
  )

  /**
   * ready_at, at o+4, is nullable and is NULL until markKotReady runs.
   */
  private fun kot(c: SqlCursor, o: Int = 0): Kot = Kot(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getLong(o + 2)!!, c.getLong(o + 3)!!, c.getLong(o + 4),
  )

  /**
   * ready_at (o+4) is nullable, and bill_no from the join comes last.
   */
  private fun kotsBetween(c: SqlCursor, o: Int = 0): KotsBetween = KotsBetween(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getLong(o + 2)!!, c.getLong(o + 3)!!, c.getLong(o + 4),
      c.getLong(o + 5)!!,
  )

  private fun menu_addon(c: SqlCursor, o: Int = 0): Menu_addon = Menu_addon(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getLong(o + 2)!!, c.getString(o + 3)!!, c.getLong(o + 4)!!,
      c.getLong(o + 5)!!, c.getLong(o + 6)!!,
  )

  private fun menu_addon_group(c: SqlCursor, o: Int = 0): Menu_addon_group = Menu_addon_group(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3)!!, c.getLong(o + 4)!!,
      c.getLong(o + 5)!!, c.getLong(o + 6)!!,
  )

  /**
   * online_price_paise, at o+6, is nullable.
   */
  private fun menu_variant(c: SqlCursor, o: Int = 0): Menu_variant = Menu_variant(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3)!!, c.getLong(o + 4)!!,
      c.getLong(o + 5)!!, c.getLong(o + 6),
  )

  /**
   * qty is the SUM over at least one grouped row, so it is read with !!.
   */
  private fun movementsBetween(c: SqlCursor, o: Int = 0): MovementsBetween = MovementsBetween(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getLong(o + 2)!!,
  )

  private fun option_recipe_line(c: SqlCursor, o: Int = 0): Option_recipe_line = Option_recipe_line(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3)!!, c.getLong(o + 4)!!,
  )

  private fun orders(c: SqlCursor, o: Int = 0): Orders = Orders(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3), c.getString(o + 4)!!,
      c.getLong(o + 5)!!, c.getLong(o + 6)!!, c.getLong(o + 7)!!, c.getLong(o + 8)!!, c.getLong(o + 9)!!,
      c.getLong(o + 10)!!, c.getLong(o + 11), c.getLong(o + 12), c.getString(o + 13), c.getString(o + 14),
      c.getString(o + 15)!!, c.getLong(o + 16), c.getLong(o + 17), c.getLong(o + 18)!!, c.getLong(o + 19),
      c.getString(o + 20)!!, c.getLong(o + 21)!!, c.getLong(o + 22)!!, c.getLong(o + 23)!!,
      c.getLong(o + 24)!!, c.getLong(o + 25)!!, c.getString(o + 26), c.getString(o + 27)!!,
      c.getLong(o + 28)!!, c.getString(o + 29), c.getString(o + 30), c.getLong(o + 31)!!,
  )

  private fun outstandingDue(c: SqlCursor, o: Int = 0): OutstandingDue = OutstandingDue(
      c.getLong(o)!!, c.getLong(o + 1)!!,
  )

  /**
   * receipt_id, at o+7, is nullable. gateway and note are read with !!.
   */
  private fun payment(c: SqlCursor, o: Int = 0): Payment = Payment(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3)!!, c.getLong(o + 4)!!,
      c.getString(o + 5)!!, c.getString(o + 6)!!, c.getLong(o + 7),
  )

  private fun paymentTotalsBetween(c: SqlCursor, o: Int = 0): PaymentTotalsBetween = PaymentTotalsBetween(
      c.getString(o)!!, c.getString(o + 1)!!, c.getLong(o + 2)!!,
  )

  /**
   * Same order as the payment reader, plus bill_status at o+8.
   */
  private fun paymentsBetween(c: SqlCursor, o: Int = 0): PaymentsBetween = PaymentsBetween(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3)!!, c.getLong(o + 4)!!,
      c.getString(o + 5)!!, c.getString(o + 6)!!, c.getLong(o + 7), c.getString(o + 8)!!,
  )

  /**
   * table_id, at o+6, is nullable. order_note, created_by and aggregator_order_id are read with
   * !!.
   */
  private fun pendingKots(c: SqlCursor, o: Int = 0): PendingKots = PendingKots(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getLong(o + 2)!!, c.getLong(o + 3)!!, c.getLong(o + 4)!!,
      c.getString(o + 5)!!, c.getLong(o + 6), c.getString(o + 7)!!, c.getString(o + 8)!!,
      c.getString(o + 9)!!,
  )

  /**
   * name, at o+1, is nullable because the subquery finds nothing when every order from that phone
   * has a blank name.
   */
  private fun qrCustomers(c: SqlCursor, o: Int = 0): QrCustomers = QrCustomers(
      c.getString(o)!!, c.getString(o + 1), c.getLong(o + 2)!!, c.getLong(o + 3)!!, c.getLong(o + 4),
      c.getLong(o + 5),
  )

  private fun recipeLinesWithNames(c: SqlCursor, o: Int = 0): RecipeLinesWithNames = RecipeLinesWithNames(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getLong(o + 2)!!, c.getString(o + 3)!!, c.getString(o + 4)!!,
  )

  private fun recipe_line(c: SqlCursor, o: Int = 0): Recipe_line = Recipe_line(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getLong(o + 2)!!,
  )

  /**
   * 17 fields starting with the string remote_id. table_id, bill_id and handled_at are nullable.
   */
  private fun self_order(c: SqlCursor, o: Int = 0): Self_order = Self_order(
      c.getString(o)!!, c.getLong(o + 1), c.getString(o + 2)!!, c.getString(o + 3)!!, c.getString(o + 4)!!,
      c.getString(o + 5)!!, c.getString(o + 6)!!, c.getString(o + 7)!!, c.getString(o + 8)!!,
      c.getLong(o + 9)!!, c.getString(o + 10)!!, c.getString(o + 11)!!, c.getLong(o + 12),
      c.getLong(o + 13)!!, c.getLong(o + 14), c.getString(o + 15)!!, c.getLong(o + 16)!!,
  )

  /**
   * variant_id, at o+3, is nullable. addon_ids is read as text.
   */
  private fun self_order_line(c: SqlCursor, o: Int = 0): Self_order_line = Self_order_line(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getLong(o + 2)!!, c.getLong(o + 3), c.getString(o + 4)!!,
      c.getLong(o + 5)!!, c.getString(o + 6)!!, c.getLong(o + 7)!!,
  )

  private fun setting(c: SqlCursor, o: Int = 0): Setting = Setting(
      c.getString(o)!!, c.getString(o + 1)!!,
  )

  private fun stockBefore(c: SqlCursor, o: Int = 0): StockBefore = StockBefore(
      c.getLong(o)!!, c.getLong(o + 1)!!,
  )

  /**
   * ref_bill_id and note, the last two fields, are nullable.
   */
  private fun stock_entry(c: SqlCursor, o: Int = 0): Stock_entry = Stock_entry(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getLong(o + 2)!!, c.getString(o + 3)!!, c.getLong(o + 4)!!,
      c.getLong(o + 5), c.getString(o + 6),
  )

  private fun sync_outbox(c: SqlCursor, o: Int = 0): Sync_outbox = Sync_outbox(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getLong(o + 2)!!, c.getLong(o + 3)!!,
  )

  /**
   * Reads the five vendor columns that vendorTotals selects first.
   */
  private fun vendor(c: SqlCursor, o: Int = 0): Vendor = Vendor(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3)!!, c.getLong(o + 4)!!,
  )

  /**
   * All five waiter fields are read with !!.
   */
  private fun waiter(c: SqlCursor, o: Int = 0): Waiter = Waiter(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3)!!, c.getString(o + 4)!!,
  )

  /**
   * The first 13 fields follow BILL_ITEM_COLUMNS, followed by bill status, bill_no and created_at.
   * category_id and hsn come last, and their COALESCE gives 0 and '' when the menu item row is
   * missing, so the !! never meets NULL there.
   */
  private fun itemsForBillsBetween(c: SqlCursor, o: Int = 0): ItemsForBillsBetween = ItemsForBillsBetween(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getLong(o + 2)!!, c.getString(o + 3)!!, c.getLong(o + 4)!!,
      c.getLong(o + 5)!!, c.getLong(o + 6)!!, c.getLong(o + 7)!!, c.getLong(o + 8), c.getString(o + 9)!!,
      c.getString(o + 10), c.getString(o + 11)!!, c.getString(o + 12)!!, c.getString(o + 13)!!,
      c.getLong(o + 14)!!, c.getLong(o + 15)!!, c.getLong(o + 16)!!, c.getString(o + 17)!!,
  )

  private fun latestUnitCosts(c: SqlCursor, o: Int = 0): LatestUnitCosts = LatestUnitCosts(
      c.getLong(o)!!, c.getLong(o + 1)!!,
  )

  /**
   * short_code, num_code, online_price_paise and image are nullable. open_price and hsn are read
   * with !!.
   */
  private fun menu_item(c: SqlCursor, o: Int = 0): Menu_item = Menu_item(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getString(o + 2)!!, c.getString(o + 3), c.getLong(o + 4)!!,
      c.getLong(o + 5)!!, c.getLong(o + 6)!!, c.getString(o + 7)!!, c.getLong(o + 8)!!, c.getLong(o + 9)!!,
      c.getLong(o + 10)!!, c.getString(o + 11), c.getLong(o + 12)!!, c.getLong(o + 13), c.getString(o + 14),
      c.getString(o + 15)!!,
  )

  private fun vendor_payment(c: SqlCursor, o: Int = 0): Vendor_payment = Vendor_payment(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getLong(o + 2)!!, c.getString(o + 3)!!, c.getString(o + 4)!!,
      c.getLong(o + 5)!!, c.getString(o + 6)!!,
  )

  /**
   * last_visit, at o+4, is NULL for a customer with no PAID bill, because the LEFT JOIN finds no
   * bill row.
   */
  private fun waAudienceRows(c: SqlCursor, o: Int = 0): WaAudienceRows = WaAudienceRows(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3)!!, c.getLong(o + 4),
  )

  private fun waCounts(c: SqlCursor, o: Int = 0): WaCounts = WaCounts(
      c.getString(o)!!, c.getLong(o + 1)!!,
  )

  /**
   * repeat_weekday (o+3) and last_run (o+4) are nullable.
   */
  private fun wa_campaign(c: SqlCursor, o: Int = 0): Wa_campaign = Wa_campaign(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3), c.getString(o + 4),
      c.getLong(o + 5)!!, c.getLong(o + 6)!!,
  )

  /**
   * campaign_id, customer_id and sent_at are nullable. error is read with !!, so it must never be
   * NULL.
   */
  private fun wa_message(c: SqlCursor, o: Int = 0): Wa_message = Wa_message(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getLong(o + 2), c.getLong(o + 3), c.getString(o + 4)!!,
      c.getString(o + 5)!!, c.getString(o + 6)!!, c.getLong(o + 7)!!, c.getString(o + 8)!!,
      c.getString(o + 9)!!, c.getLong(o + 10)!!, c.getLong(o + 11),
  )

  /** A read with its parameters bound in order; listeners are keyed by the tables it reads. */
  private inner class RowQuery<out T : Any>(
    private val tables: Array<String>,
    private val sql: String,
    private val args: Array<out Any?>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    // Registers the listener on every table the read names, so any exec that names one of those
    // tables notifies it.
    override fun addListener(listener: Listener) {
      driver.addListener(*tables, listener = listener)
    }

    // Unregisters from the same table array that addListener used.
    override fun removeListener(listener: Listener) {
      driver.removeListener(*tables, listener = listener)
    }

    // The bound arguments are kept with the query and bound again on every execution, so each run
    // reads current rows. The null identifier gives the driver no key to cache the prepared
    // statement under.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, sql, mapper, args.size) { bindAll(args) }

    // Shows the SQL text, which identifies the query when it is printed.
    override fun toString(): String = "Pos.sq:$sql"
  }

  /**
   * Parameters come positionally through vararg and the mapper as a trailing lambda. The args
   * array is stored, so the same values are bound on every execution.
   */
  private fun <T : Any> query(
    tables: Array<String>,
    sql: String,
    vararg args: Any?,
    mapper: (SqlCursor) -> T,
  ): Query<T> = RowQuery(tables, sql, args, mapper)

  /** Runs one write and tells the listeners of [tables] that their rows changed. */
  private fun exec(tables: Array<String>, sql: String, vararg args: Any?): QueryResult<Long> {
    // Binding happens inside the driver call. The result is held so listeners can be told before
    // it is returned.
    val result = driver.execute(null, sql, args.size) { bindAll(args) }
    // Notifies even when the statement changed no rows, for example an UPDATE whose WHERE matched
    // nothing.
    driver.notifyListeners(*tables)
    return result
  }

  /**
   * Binds by position from index 0 in the order of the arguments. For numbered placeholders such
   * as ?1 to ?5 in orders and searchCustomers, each value is bound once and the SQL can reuse it.
   */
  private fun SqlPreparedStatement.bindAll(args: Array<out Any?>) {
    args.forEachIndexed { i, value ->
      when (value) {
        // NULL is bound through bindString, and the column gets NULL whatever its type. Int widens
        // to Long, and any other type falls back to toString.
        null -> bindString(i, null)
        is Long -> bindLong(i, value)
        is Int -> bindLong(i, value.toLong())
        is Boolean -> bindBoolean(i, value)
        is Double -> bindDouble(i, value)
        is ByteArray -> bindBytes(i, value)
        else -> bindString(i, value.toString())
      }
    }
  }
}
