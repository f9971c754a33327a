package com.pos.core.data

/** Milliseconds since the epoch. */
typealias Epoch = Long

/** A row id. */
typealias Id = Long

/** An amount in whole paise. */
typealias Money = Long

/** Actor recorded for changes the program makes by itself. */
const val SYSTEM = "system"
