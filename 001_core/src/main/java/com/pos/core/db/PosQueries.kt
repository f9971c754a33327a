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

  // ROWS

  // Column lists in each row class's field order; reads select them in this order.
  private val APP_USER_COLUMNS = "id, name, role, pin_hash, active, max_discount_bp"
  private val AUDIT_LOG_COLUMNS = "id, at, actor, action, entity, entity_id, detail"
  private val BILL_COLUMNS =
      "id, bill_no, order_type, table_id, status, subtotal_paise, discount_paise, tax_paise, round_off_paise, total_paise, created_at, closed_at, cancelled_at, cancel_reason, cancelled_by, created_by, customer_id, printed_at, covers, waiter_id, note, delivery_charge_paise, container_charge_paise, tip_paise, waived_paise, complimentary, settled_by, aggregator_order_id, commission_bp"
  private val BILL_DISCOUNT_COLUMNS =
      "id, bill_id, scope, target_id, kind, value, amount_paise, reason"
  private val BILL_ITEM_COLUMNS =
      "id, bill_id, menu_item_id, name_snapshot, unit_price_paise, price_includes_tax, tax_rate_bp, qty, kot_id, status, void_reason, options_key, note"
  private val CASH_ENTRY_COLUMNS = "id, at, type, amount_paise, note, actor"
  private val CATEGORY_COLUMNS = "id, name, sort_order, active"
  private val CUSTOMER_COLUMNS =
      "id, phone, name, note, created_at, updated_at, locality, email, birth_date, anniversary, no_updates, is_favorite, tags, gstin, promise_date, promise_note"
  private val CUSTOMER_PRICE_COLUMNS = "customer_id, menu_item_id, price_paise"
  private val CUSTOMER_RECEIPT_COLUMNS =
      "id, customer_id, amount_paise, mode, advance_paise, note, created_at, created_by"
  private val DAY_END_COLUMNS =
      "id, business_date, closed_at, closed_by, bills, net_sales_paise, cash_expected_paise, cash_counted_paise, note"
  private val DINING_TABLE_COLUMNS = "id, name, active, area"
  private val INVENTORY_ITEM_COLUMNS =
      "id, name, unit, low_stock_milli, active, pack_name, pack_size_milli"
  private val KOT_COLUMNS = "id, bill_id, kot_no, created_at, ready_at"
  private val MENU_ADDON_COLUMNS =
      "id, menu_item_id, group_id, name, price_paise, sort_order, active"
  private val MENU_ADDON_GROUP_COLUMNS =
      "id, menu_item_id, name, min_select, max_select, sort_order, active"
  private val MENU_VARIANT_COLUMNS =
      "id, menu_item_id, name, price_paise, sort_order, active, online_price_paise"
  private val OPTION_RECIPE_LINE_COLUMNS =
      "menu_item_id, option_kind, option_name, inventory_item_id, qty_milli"
  private val PAYMENT_COLUMNS =
      "id, bill_id, mode, amount_paise, created_at, gateway, note, receipt_id"
  private val RECIPE_LINE_COLUMNS = "menu_item_id, inventory_item_id, qty_milli"
  private val SELF_ORDER_COLUMNS =
      "remote_id, table_id, table_name, customer_name, phone, car_number, car_colour, spot, note, total_paise, status, reason, bill_id, created_at, handled_at, handled_by, reported"
  private val SELF_ORDER_LINE_COLUMNS =
      "id, remote_id, menu_item_id, variant_id, addon_ids, qty, name, unit_price_paise"
  private val SETTING_COLUMNS = "key, value"
  private val STOCK_ENTRY_COLUMNS =
      "id, inventory_item_id, at, type, qty_milli, ref_bill_id, note"
  private val SYNC_OUTBOX_COLUMNS = "id, table_name, row_id, changed_at"
  private val WAITER_COLUMNS = "id, name, phone, active, note"
  private val MENU_ITEM_COLUMNS =
      "id, category_id, name, short_code, price_paise, tax_rate_bp, price_includes_tax, food_type, active, updated_at, is_favorite, num_code, open_price, online_price_paise, image, hsn"
  private val VENDOR_PAYMENT_COLUMNS =
      "id, vendor_id, amount_paise, mode, note, created_at, created_by"
  private val WA_CAMPAIGN_COLUMNS =
      "id, message, audience, repeat_weekday, last_run, active, created_at"
  private val WA_MESSAGE_COLUMNS =
      "id, kind, campaign_id, customer_id, phone, body, status, tries, error, dedupe_key, created_at, sent_at"

  // Row readers: column o holds the row class's first field.
  private fun app_user(c: SqlCursor, o: Int = 0): App_user = App_user(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getString(o + 2)!!, c.getString(o + 3)!!, c.getLong(o + 4)!!,
      c.getLong(o + 5)!!,
  )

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

  private fun bill_discount(c: SqlCursor, o: Int = 0): Bill_discount = Bill_discount(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3), c.getString(o + 4)!!,
      c.getLong(o + 5)!!, c.getLong(o + 6)!!, c.getString(o + 7)!!,
  )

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

  private fun customer(c: SqlCursor, o: Int = 0): Customer = Customer(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getString(o + 2)!!, c.getString(o + 3)!!, c.getLong(o + 4)!!,
      c.getLong(o + 5)!!, c.getString(o + 6)!!, c.getString(o + 7)!!, c.getString(o + 8), c.getString(o + 9),
      c.getLong(o + 10)!!, c.getLong(o + 11)!!, c.getString(o + 12)!!, c.getString(o + 13)!!,
      c.getString(o + 14), c.getString(o + 15)!!,
  )

  private fun customerPrices(c: SqlCursor, o: Int = 0): CustomerPrices = CustomerPrices(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3)!!,
  )

  private fun customerSummaries(c: SqlCursor, o: Int = 0): CustomerSummaries = CustomerSummaries(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getString(o + 2)!!, c.getString(o + 3)!!, c.getLong(o + 4)!!,
      c.getLong(o + 5)!!, c.getLong(o + 6)!!, c.getLong(o + 7)!!, c.getLong(o + 8), c.getLong(o + 9)!!,
  )

  private fun customer_price(c: SqlCursor, o: Int = 0): Customer_price = Customer_price(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getLong(o + 2)!!,
  )

  private fun customer_receipt(c: SqlCursor, o: Int = 0): Customer_receipt = Customer_receipt(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getLong(o + 2)!!, c.getString(o + 3)!!, c.getLong(o + 4)!!,
      c.getString(o + 5)!!, c.getLong(o + 6)!!, c.getString(o + 7)!!,
  )

  private fun customersWithDue(c: SqlCursor, o: Int = 0): CustomersWithDue = CustomersWithDue(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getString(o + 2)!!, c.getString(o + 3)!!, c.getLong(o + 4)!!,
      c.getLong(o + 5)!!, c.getString(o + 6)!!, c.getString(o + 7)!!, c.getString(o + 8), c.getString(o + 9),
      c.getLong(o + 10)!!, c.getLong(o + 11)!!, c.getString(o + 12)!!, c.getString(o + 13)!!,
      c.getString(o + 14), c.getString(o + 15)!!, c.getLong(o + 16)!!, c.getLong(o + 17),
  )

  private fun day_end(c: SqlCursor, o: Int = 0): Day_end = Day_end(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getLong(o + 2)!!, c.getString(o + 3)!!, c.getLong(o + 4)!!,
      c.getLong(o + 5)!!, c.getLong(o + 6)!!, c.getLong(o + 7), c.getString(o + 8)!!,
  )

  private fun dining_table(c: SqlCursor, o: Int = 0): Dining_table = Dining_table(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getLong(o + 2)!!, c.getString(o + 3)!!,
  )

  private fun inventory_item(c: SqlCursor, o: Int = 0): Inventory_item = Inventory_item(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3)!!, c.getLong(o + 4)!!,
      c.getString(o + 5)!!, c.getLong(o + 6)!!,
  )

  private fun kot(c: SqlCursor, o: Int = 0): Kot = Kot(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getLong(o + 2)!!, c.getLong(o + 3)!!, c.getLong(o + 4),
  )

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

  private fun menu_variant(c: SqlCursor, o: Int = 0): Menu_variant = Menu_variant(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3)!!, c.getLong(o + 4)!!,
      c.getLong(o + 5)!!, c.getLong(o + 6),
  )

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

  private fun payment(c: SqlCursor, o: Int = 0): Payment = Payment(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3)!!, c.getLong(o + 4)!!,
      c.getString(o + 5)!!, c.getString(o + 6)!!, c.getLong(o + 7),
  )

  private fun paymentTotalsBetween(c: SqlCursor, o: Int = 0): PaymentTotalsBetween = PaymentTotalsBetween(
      c.getString(o)!!, c.getString(o + 1)!!, c.getLong(o + 2)!!,
  )

  private fun paymentsBetween(c: SqlCursor, o: Int = 0): PaymentsBetween = PaymentsBetween(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3)!!, c.getLong(o + 4)!!,
      c.getString(o + 5)!!, c.getString(o + 6)!!, c.getLong(o + 7), c.getString(o + 8)!!,
  )

  private fun pendingKots(c: SqlCursor, o: Int = 0): PendingKots = PendingKots(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getLong(o + 2)!!, c.getLong(o + 3)!!, c.getLong(o + 4)!!,
      c.getString(o + 5)!!, c.getLong(o + 6), c.getString(o + 7)!!, c.getString(o + 8)!!,
      c.getString(o + 9)!!,
  )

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

  private fun self_order(c: SqlCursor, o: Int = 0): Self_order = Self_order(
      c.getString(o)!!, c.getLong(o + 1), c.getString(o + 2)!!, c.getString(o + 3)!!, c.getString(o + 4)!!,
      c.getString(o + 5)!!, c.getString(o + 6)!!, c.getString(o + 7)!!, c.getString(o + 8)!!,
      c.getLong(o + 9)!!, c.getString(o + 10)!!, c.getString(o + 11)!!, c.getLong(o + 12),
      c.getLong(o + 13)!!, c.getLong(o + 14), c.getString(o + 15)!!, c.getLong(o + 16)!!,
  )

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

  private fun stock_entry(c: SqlCursor, o: Int = 0): Stock_entry = Stock_entry(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getLong(o + 2)!!, c.getString(o + 3)!!, c.getLong(o + 4)!!,
      c.getLong(o + 5), c.getString(o + 6),
  )

  private fun sync_outbox(c: SqlCursor, o: Int = 0): Sync_outbox = Sync_outbox(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getLong(o + 2)!!, c.getLong(o + 3)!!,
  )

  private fun waiter(c: SqlCursor, o: Int = 0): Waiter = Waiter(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3)!!, c.getString(o + 4)!!,
  )

  private fun itemsForBillsBetween(c: SqlCursor, o: Int = 0): ItemsForBillsBetween = ItemsForBillsBetween(
      c.getLong(o)!!, c.getLong(o + 1)!!, c.getLong(o + 2)!!, c.getString(o + 3)!!, c.getLong(o + 4)!!,
      c.getLong(o + 5)!!, c.getLong(o + 6)!!, c.getLong(o + 7)!!, c.getLong(o + 8), c.getString(o + 9)!!,
      c.getString(o + 10), c.getString(o + 11)!!, c.getString(o + 12)!!, c.getString(o + 13)!!,
      c.getLong(o + 14)!!, c.getLong(o + 15)!!, c.getLong(o + 16)!!, c.getString(o + 17)!!,
  )

  private fun latestUnitCosts(c: SqlCursor, o: Int = 0): LatestUnitCosts = LatestUnitCosts(
      c.getLong(o)!!, c.getLong(o + 1)!!,
  )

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

  private fun waAudienceRows(c: SqlCursor, o: Int = 0): WaAudienceRows = WaAudienceRows(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3)!!, c.getLong(o + 4),
  )

  private fun waCounts(c: SqlCursor, o: Int = 0): WaCounts = WaCounts(
      c.getString(o)!!, c.getLong(o + 1)!!,
  )

  private fun wa_campaign(c: SqlCursor, o: Int = 0): Wa_campaign = Wa_campaign(
      c.getLong(o)!!, c.getString(o + 1)!!, c.getString(o + 2)!!, c.getLong(o + 3), c.getString(o + 4),
      c.getLong(o + 5)!!, c.getLong(o + 6)!!,
  )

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
    override fun addListener(listener: Listener) {
      driver.addListener(*tables, listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener(*tables, listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, sql, mapper, args.size) { bindAll(args) }

    override fun toString(): String = "Pos.sq:$sql"
  }

  private fun <T : Any> query(
    tables: Array<String>,
    sql: String,
    vararg args: Any?,
    mapper: (SqlCursor) -> T,
  ): Query<T> = RowQuery(tables, sql, args, mapper)

  /** Runs one write and tells the listeners of [tables] that their rows changed. */
  private fun exec(tables: Array<String>, sql: String, vararg args: Any?): QueryResult<Long> {
    val result = driver.execute(null, sql, args.size) { bindAll(args) }
    driver.notifyListeners(*tables)
    return result
  }

  private fun SqlPreparedStatement.bindAll(args: Array<out Any?>) {
    args.forEachIndexed { i, value ->
      when (value) {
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
