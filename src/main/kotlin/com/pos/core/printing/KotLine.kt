package com.pos.core.printing

/**
 * Kitchen-order payload: price-free.
 * [note] is an optional note for the line.
 * [itemNote] is the free-text instruction for the item.
 */
data class KotLine(val name: String, val qty: Long, val note: String? = null, val itemNote: String = "")
