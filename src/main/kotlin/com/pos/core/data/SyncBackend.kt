package com.pos.core.data

/** A server the outlet's changes are pushed to. */
interface SyncBackend
