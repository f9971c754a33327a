package com.pos.core.printing

import com.pos.core.data.PosRepository

/**
 * Complete, persistable configuration for one printer role, plus the factory
 * that turns it into an actual [PrinterTransport] target.
 *
 * An immutable value type: a different config is built and stored via [save],
 * and [load] reads it back.
 *
 * Persistence uses the [PosRepository.putSetting] key/value settings, one
 * entry per field, partitioned per [PrinterRole], so each role can be
 * configured independently.
 *
 * @param type what kind of target this is; [PrinterType.NONE] means no
 *   printing for this role.
 * @param host LAN address, only used for [PrinterType.NETWORK].
 * @param port TCP port, defaulting to the usual raw printing port.
 * @param systemName system print-service name, only used for
 *   [PrinterType.SYSTEM].
 * @param paper thermal roll width.
 * @param timeoutMs timeout passed to the [PrinterType.NETWORK] transport;
 *   not used for [PrinterType.SYSTEM].
 * @param openCashDrawer whether the configured printer has a cash drawer
 *   attached.
 */
data class PrinterConfig(
    val type: PrinterType = PrinterType.NONE,
    val host: String = "",
    val port: Int = 9100,
    val systemName: String = "",
    val paper: PaperWidth = PaperWidth.MM80,
    val timeoutMs: Int = 5_000,
    val openCashDrawer: Boolean = false
) {
    /** The transport this config points at, or null if [type] is [PrinterType.NONE]. */
    fun transport(): PrinterTransport? = when (type) {
        PrinterType.NONE -> null
        // Trimmed here as well, since a config built directly may never have passed through save.
        PrinterType.NETWORK -> NetworkPrinter(host.trim(), port, timeoutMs)
        PrinterType.SYSTEM -> SystemPrinter(systemName)
    }

    /** Persists every field of this config to [repo]'s settings under [role]. */
    fun save(repo: PosRepository, role: PrinterRole) {
        // Stored by enum name, which load matches exactly, so renaming a PrinterType constant
        // makes saved configs load as NONE.
        repo.putSetting(key(role, TYPE), type.name)
        repo.putSetting(key(role, HOST), host.trim())
        repo.putSetting(key(role, PORT), port.toString())
        repo.putSetting(key(role, NAME), systemName)
        // Written as "58" or "80"; load treats anything but "58" as MM80.
        repo.putSetting(key(role, PAPER), if (paper == PaperWidth.MM58) "58" else "80")
        repo.putSetting(key(role, TIMEOUT), timeoutMs.toString())
        repo.putSetting(key(role, DRAWER), openCashDrawer.toString())
    }

    companion object {
        /**
         * These field names form the stored keys, e.g. "printer.bill.timeoutMs", so renaming one
         * leaves its saved values unread.
         */
        const val TYPE = "type"
        const val HOST = "host"
        const val PORT = "port"
        const val NAME = "name"
        const val PAPER = "paper"
        const val TIMEOUT = "timeoutMs"
        const val DRAWER = "drawer"

        /** Settings key for [field] of the printer configured for [role]. */
        fun key(role: PrinterRole, field: String): String = "printer.${role.key}.$field"

        /**
         * Loads the saved config for [role], falling back to [PrinterConfig]'s
         * own defaults (a [PrinterType.NONE] config, i.e. no printing) for any
         * field that is missing or invalid.
         */
        fun load(repo: PosRepository, role: PrinterRole): PrinterConfig {
            fun get(field: String): String? = repo.setting(key(role, field))
            val default = PrinterConfig()
            // Invalid values fall back one field at a time. A port outside 1..65535 or not a
            // number gives 9100, a timeout of zero or less gives 5000, and the drawer is on only
            // for exactly "true".
            return PrinterConfig(
                type = get(TYPE)?.let { raw ->
                    PrinterType.entries.find { it.name == raw }
                } ?: default.type,
                host = get(HOST) ?: default.host,
                port = get(PORT)?.toIntOrNull()?.takeIf { it in 1..65535 } ?: default.port,
                systemName = get(NAME) ?: default.systemName,
                paper = if (get(PAPER) == "58") PaperWidth.MM58 else PaperWidth.MM80,
                timeoutMs = get(TIMEOUT)?.toIntOrNull()?.takeIf { it > 0 } ?: default.timeoutMs,
                openCashDrawer = get(DRAWER) == "true"
            )
        }
    }
}
