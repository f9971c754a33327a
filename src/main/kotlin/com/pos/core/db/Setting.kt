/*
 * Immutable key/value pair of strings, both non-null, compared by value.
 */
package com.pos.core.db

data class Setting(
    val key: String,
    val value_: String
)
