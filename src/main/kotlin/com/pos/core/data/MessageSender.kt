package com.pos.core.data

/** Sends one message to one number. */
interface MessageSender { fun send(phone: String, text: String): SendOutcome }
