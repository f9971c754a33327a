/*
 * Lists the four results a send attempt can report.
 */
package com.pos.core.data

enum class SendOutcome { SENT, NOT_LOGGED_IN, BAD_NUMBER, FAILED }
