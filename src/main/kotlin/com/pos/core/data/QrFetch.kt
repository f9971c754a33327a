package com.pos.core.data

/** One QR-ordering fetch: new orders, and the ids that were closed. */
data class QrFetch(val orders: List<SelfOrderIn>, val closed: List<String>)
