package com.pos.core.sync

import com.pos.core.db.Sync_outbox

// Orders outbox rows by id, ascending.
class OutboxIdComparator<T> : Comparator<T> {
    /**
     * Elements that aren't Sync_outbox rows fail the cast and throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (a as Sync_outbox).id,
        (b as Sync_outbox).id)
}
