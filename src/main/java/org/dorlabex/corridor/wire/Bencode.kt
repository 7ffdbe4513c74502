/*
 * Converts between values and bencode bytes in both directions. On encode, it writes recursively
 * into one output buffer, and it sorts dictionary keys so that equal maps always give equal bytes.
 * On decode, a single cursor walks the input with an explicit stack of open lists and dicts, so
 * deep nesting uses heap memory rather than call-stack frames. Decoded strings come back as
 * ByteArray and integers as Long. Dictionary keys come back as String, in the order they appeared
 * in the input.
 */
package org.dorlabex.corridor.wire

import java.io.ByteArrayOutputStream

/**
 * Минимальный bencode (BEP-3): байт-строки, целые, списки и словари.
 *
 * Значения: строка — `String` или `ByteArray`; целое — `Int`/`Long` (`Boolean` пишется
 * как 1/0); список — `List<Any?>`; словарь — `Map<String, Any?>`. Ключи словаря
 * сортируются по сырым байтам UTF-8 при кодировании (требование BEP-3), поэтому
 * round-trip даёт канон.
 */
object Bencode {

    fun encode(value: Any?): ByteArray {
        val out = ByteArrayOutputStream()
        write(out, value)
        return out.toByteArray()
    }

    private fun write(out: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is ByteArray -> {
                // The length prefix counts bytes, not characters, so the String "é" becomes the
                // UTF-8 bytes C3 A9 and is written as "2:" followed by them.
                out.write("${value.size}:".toByteArray(Charsets.US_ASCII))
                out.write(value)
            }
            is String -> write(out, value.toByteArray(Charsets.UTF_8))
            is Int -> write(out, value.toLong())
            is Long -> out.write("i${value}e".toByteArray(Charsets.US_ASCII))
            is Boolean -> write(out, if (value) 1L else 0L)
            is Map<*, *> -> {
                out.write('d'.code)
                // Keys go through toString, so non-String keys are accepted. Sorting their UTF-8
                // bytes as unsigned values gives the canonical order.
                val pairs = value.entries
                    .map { (k, v) -> k.toString().toByteArray(Charsets.UTF_8) to v }
                    .sortedWith { a, b -> compareUnsigned(a.first, b.first) }
                for ((kb, v) in pairs) {
                    write(out, kb)
                    write(out, v)
                }
                out.write('e'.code)
            }
            is List<*> -> {
                out.write('l'.code)
                for (v in value) write(out, v)
                out.write('e'.code)
            }
            else -> throw IllegalArgumentException("bencode: неподдержан тип ${value?.javaClass}")
        }
    }

    fun decode(data: ByteArray): Any? = Reader(data).readValue()

    /**
     * Masking with 0xff makes 0x80 sort after 0x7f instead of before it. When one array is a
     * prefix of the other, the shorter sorts first: [61] against [61 00] gives -1.
     */
    fun compareUnsigned(a: ByteArray, b: ByteArray): Int {
        val n = minOf(a.size, b.size)
        for (i in 0 until n) {
            val x = a[i].toInt() and 0xff
            val y = b[i].toInt() and 0xff
            if (x != y) return x - y
        }
        return a.size - b.size
    }

    private class Reader(private val data: ByteArray) {
        private var pos = 0

        fun readValue(): Any? {
            // Each open container collects its items here. A dict stores its keys and values
            // flattened as key, value, key, value.
            val containers = ArrayList<MutableList<Any?>>()
            val isDict = ArrayList<Boolean>()
            while (true) {
                val depth = containers.size
                val c = peek()
                // In a dict, an even item count means the next token must be a key, unless the
                // token is 'e'. The key is read as a length-prefixed string and decoded as UTF-8.
                if (depth > 0 && isDict[depth - 1] && containers[depth - 1].size % 2 == 0 && c != 'e'.code) {
                    containers[depth - 1].add(String(readBytes(), Charsets.UTF_8))
                    continue
                }
                val value: Any?
                if (c == 'd'.code || c == 'l'.code) {
                    pos++
                    containers.add(mutableListOf())
                    isDict.add(c == 'd'.code)
                    continue
                } else if (c == 'e'.code && depth > 0) {
                    pos++
                    val items = containers.removeAt(depth - 1)
                    value = if (isDict.removeAt(depth - 1)) {
                        // An odd count means the last key had no value.
                        require(items.size % 2 == 0) { "bencode: словарь без значения" }
                        val map = LinkedHashMap<String, Any?>()
                        for (i in items.indices step 2) map[items[i] as String] = items[i + 1]
                        map
                    } else {
                        items
                    }
                } else if (c == 'i'.code) {
                    value = readInteger()
                } else {
                    value = readBytes()
                }
                // Once no container is open, the finished value is the result.
                if (containers.isEmpty()) return value
                containers[containers.size - 1].add(value)
            }
        }

        private fun peek(): Int {
            // Every scan loop goes through peek, so running off the end raises
            // IllegalArgumentException rather than an index error.
            require(pos < data.size) { "bencode: неожиданный конец данных" }
            return data[pos].toInt()
        }

        private fun readInteger(): Long {
            pos++
            val end = pos
            while (peek() != 'e'.code) pos++
            val value = String(data, end, pos - end, Charsets.US_ASCII).toLong()
            pos++
            return value
        }

        private fun readBytes(): ByteArray {
            val start = pos
            while (peek() != ':'.code) pos++
            val length = String(data, start, pos - start, Charsets.US_ASCII).toInt()
            pos++
            require(length >= 0 && length <= data.size - pos) { "bencode: неверная длина строки $length" }
            val bytes = data.copyOfRange(pos, pos + length)
            pos += length
            return bytes
        }
    }
}
