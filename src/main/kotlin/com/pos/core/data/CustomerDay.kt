package com.pos.core.data

/** The special days a customer can have. */
enum class CustomerDay { BIRTHDAY, ANNIVERSARY }
