package com.pos.core.data

/** Ledger row classification. */
enum class LedgerKind { UDHAAR, RECEIVED, COLLECTED, ADVANCE_USED }
