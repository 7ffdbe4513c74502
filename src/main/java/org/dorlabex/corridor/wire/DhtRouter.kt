package org.dorlabex.corridor.wire

/**
 * Узел маршрутизации DHT: хост и порт. Метка узла — `host:port`.
 */
data class DhtRouter(val host: String, val port: Int) {
    val label: String get() = "$host:$port"

    companion object {
        /**
         * Распарсить запись вида `host` с портом BEP-5 (6881) по умолчанию либо
         * явный `host:port`. `null` для пустой строки, пустого хоста или порта,
         * который не число или вне 1…65535.
         */
        fun parse(value: String): DhtRouter? {
            val trimmed = value.trim()
            if (trimmed.isEmpty()) return null
            // Only the text after the last colon is taken as the port; "[::1]:6881" keeps the
            // brackets in the host.
            val colon = trimmed.lastIndexOf(':')
            // A leading colon leaves an empty host, which is rejected below: ":80" gives null.
            if (colon < 0) return DhtRouter(trimmed, 6881)
            val port = trimmed.substring(colon + 1).toIntOrNull() ?: return null
            val host = trimmed.substring(0, colon).trim()
            return if (host.isEmpty() || port !in 1..65535) null else DhtRouter(host, port)
        }
    }
}
