/*
 * Produces a Bill from a customerOrders row, taking either 29 typed column values or a vararg
 * array. The array path checks its size against arity, casts every slot to the declared column
 * type and calls the typed path, which forwards all values positionally to the Bill constructor.
 */
package com.pos.core.db

import kotlin.jvm.functions.FunctionN

// Row mapper for the customerOrders query; the column count exceeds the fixed-arity function types.
internal object CustomerOrdersMapper : FunctionN<Bill> {
  /**
   * Has to agree with the column count of the query and with the typed invoke's 29 parameters.
   */
  override val arity: Int = 29

  /**
   * Bill receives these values by position, so moving one Long parameter shifts every later field
   * without any compile error.
   */
  operator fun invoke(
    id: Long,
    bill_no: Long,
    order_type: String,
    table_id: Long?,
    status: String,
    subtotal_paise: Long,
    discount_paise: Long,
    tax_paise: Long,
    round_off_paise: Long,
    total_paise: Long,
    created_at: Long,
    closed_at: Long?,
    cancelled_at: Long?,
    cancel_reason: String?,
    cancelled_by: String?,
    created_by: String,
    customer_id: Long?,
    printed_at: Long?,
    covers: Long,
    waiter_id: Long?,
    note: String,
    delivery_charge_paise: Long,
    container_charge_paise: Long,
    tip_paise: Long,
    waived_paise: Long,
    complimentary: Long,
    settled_by: String?,
    aggregator_order_id: String,
    commission_bp: Long,
  ): Bill = Bill(id, bill_no, order_type, table_id, status, subtotal_paise, discount_paise, tax_paise, round_off_paise,
      total_paise, created_at, closed_at, cancelled_at, cancel_reason, cancelled_by, created_by, customer_id,
      printed_at, covers, waiter_id, note, delivery_charge_paise, container_charge_paise, tip_paise, waived_paise,
      complimentary, settled_by, aggregator_order_id, commission_bp)

  override operator fun invoke(vararg args: Any?): Bill {
    // A size mismatch fails fast here with IllegalArgumentException rather than surfacing as an
    // index or cast error further down.
    require(args.size == arity) { "Expected $arity arguments" }
    // Required numeric values accept any Number and widen via toLong; optional numeric values are
    // cast straight to Long?, so only Long or null pass, and a null in a required String slot
    // throws.
    return invoke(
      (args[0] as Number).toLong(),
      (args[1] as Number).toLong(),
      args[2] as String,
      args[3] as Long?,
      args[4] as String,
      (args[5] as Number).toLong(),
      (args[6] as Number).toLong(),
      (args[7] as Number).toLong(),
      (args[8] as Number).toLong(),
      (args[9] as Number).toLong(),
      (args[10] as Number).toLong(),
      args[11] as Long?,
      args[12] as Long?,
      args[13] as String?,
      args[14] as String?,
      args[15] as String,
      args[16] as Long?,
      args[17] as Long?,
      (args[18] as Number).toLong(),
      args[19] as Long?,
      args[20] as String,
      (args[21] as Number).toLong(),
      (args[22] as Number).toLong(),
      (args[23] as Number).toLong(),
      (args[24] as Number).toLong(),
      (args[25] as Number).toLong(),
      args[26] as String?,
      args[27] as String,
      (args[28] as Number).toLong(),
    )
  }
}
