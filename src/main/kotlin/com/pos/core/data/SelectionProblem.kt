package com.pos.core.data

/** Why a selection was rejected. */
enum class SelectionProblem { TOO_FEW, TOO_MANY }
