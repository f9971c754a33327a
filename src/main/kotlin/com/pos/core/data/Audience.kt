package com.pos.core.data

/** Who a campaign goes to. */
enum class Audience { ALL, VISITED_30_DAYS, NOT_SEEN_30_DAYS }
