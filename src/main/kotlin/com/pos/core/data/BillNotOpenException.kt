package com.pos.core.data

/** The bill is no longer open. */
class BillNotOpenException(billId: Long) : IllegalStateException("bill $billId is not open")
