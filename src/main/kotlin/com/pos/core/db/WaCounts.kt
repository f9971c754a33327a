/*
 * Pairs a status string with a Long count n from a query.
 */
package com.pos.core.db

data class WaCounts(val status: String, val n: Long)
