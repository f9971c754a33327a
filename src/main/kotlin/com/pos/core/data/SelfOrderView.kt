/*
 * Pairs one self-order row with a list of self-order line rows.
 */
package com.pos.core.data

import com.pos.core.db.Self_order
import com.pos.core.db.Self_order_line

data class SelfOrderView(val order: Self_order, val lines: List<Self_order_line>)
