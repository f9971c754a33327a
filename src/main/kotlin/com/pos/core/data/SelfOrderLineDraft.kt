package com.pos.core.data

/** One line of a self-order; [problem] says why it cannot go on the bill, null when it can. */
data class SelfOrderLineDraft(val menuItemId: Long, val name: String, val qty: Long, val problem: String?)
