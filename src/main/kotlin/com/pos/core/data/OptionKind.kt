/*
 * Tells whether a menu option is a size or an add-on.
 */
package com.pos.core.data

enum class OptionKind { SIZE, ADDON }
