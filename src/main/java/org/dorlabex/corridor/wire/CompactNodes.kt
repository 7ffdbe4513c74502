package org.dorlabex.corridor.wire

/**
 * Кодек компактных контактов BEP-5: узел = 20-байтный ID + 4 байта IPv4 + 2 байта
 * порта big-endian, итого 26 байт. Список = конкатенация записей.
 */
object CompactNodes {

    /** Раскодировать компактные контакты (сетевой порядок). */
    fun decode(data: ByteArray): List<NodeRef> {
        val out = ArrayList<NodeRef>()
        var offset = 0
        // A trailing partial record shorter than 26 bytes is ignored.
        while (offset + 26 <= data.size) {
            val id = data.copyOfRange(offset, offset + 20)
            // Masking turns signed bytes into 0…255; for example, byte -64 becomes 192.
            val host = (20..23).joinToString(".") { (data[offset + it].toInt() and 0xFF).toString() }
            // The port is big-endian: bytes 0x1A 0xE1 give 6881.
            val port = ((data[offset + 24].toInt() and 0xFF) shl 8) or
                (data[offset + 25].toInt() and 0xFF)
            out.add(NodeRef(id, host, port))
            offset += 26
        }
        return out
    }

    /** Закодировать список контактов; отсутствующие или нечисловые октеты хоста пишутся как 0. */
    fun encode(nodes: List<NodeRef>): ByteArray {
        val out = ByteArray(nodes.size * 26)
        var offset = 0
        for (node in nodes) {
            node.id.copyInto(out, offset)
            val parts = node.host.split(".")
            for (i in 0..3) {
                // toByte keeps only the low 8 bits, so an octet of 300 is written as 44.
                out[offset + 20 + i] = (parts.getOrNull(i)?.toIntOrNull() ?: 0).toByte()
            }
            out[offset + 24] = ((node.port shr 8) and 0xFF).toByte()
            out[offset + 25] = (node.port and 0xFF).toByte()
            offset += 26
        }
        return out
    }

    /** Является ли хост публично маршрутизуемым IPv4 (не loopback/private/link-local/…). */
    fun isPublic(host: String): Boolean {
        val parts = host.split(".")
        if (parts.size != 4) return false
        // A non-numeric octet returns false from isPublic itself; the lambda is inline, so the
        // return is non-local.
        val o = IntArray(4) { parts[it].toIntOrNull() ?: return false }
        if (o.any { it !in 0..255 }) return false
        val a = o[0]
        val b = o[1]
        val c = o[2]
        return when {
            a == 0 || a == 10 || a == 127 -> false          // this-net, частная, loopback
            a == 100 && b in 64..127 -> false               // 100.64/10 (CGNAT)
            a == 169 && b == 254 -> false                   // 169.254/16 link-local
            a == 172 && b in 16..31 -> false                // 172.16/12 частная
            a == 192 && b == 168 -> false                   // 192.168/16 частная
            a == 198 && (b == 18 || b == 19) -> false       // 198.18/15 бенчмарк
            a == 192 && b == 0 && (c == 0 || c == 2) -> false // документация
            a == 198 && b == 51 && c == 100 -> false        // документация
            a == 203 && b == 0 && c == 113 -> false         // документация
            a >= 224 -> false                               // мультикаст/резерв/широковещ.
            else -> true
        }
    }

    /** Очистить список контактов для вставки в бакеты: публичный IPv4, валидный порт,
     *  длина ID = 20, без дубликатов (по ip:порт); опционально ограничить числом. */
    fun clean(nodes: List<NodeRef>, limit: Int = Int.MAX_VALUE): List<NodeRef> {
        val seen = HashSet<String>()
        val out = ArrayList<NodeRef>()
        for (node in nodes) {
            if (node.id.size != 20) continue
            if (node.port !in 1..65535) continue
            if (!isPublic(node.host)) continue
            // The first node for each host:port is kept; the same ID at different addresses
            // passes.
            if (!seen.add("${node.host}:${node.port}")) continue
            out.add(node)
            // The check runs after adding, so a limit of 0 or less still keeps one node.
            if (out.size >= limit) break
        }
        return out
    }
}
