package com.pos.core.printing

/**
 * How a particular [PrinterRole] reaches its hardware. [NONE] means no
 * printer is configured for the role. [NETWORK] is a printer reached over
 * the network, see [NetworkPrinter]. [SYSTEM] is a printer known to the
 * operating system, see [SystemPrinter].
 */
enum class PrinterType { NONE, NETWORK, SYSTEM }
