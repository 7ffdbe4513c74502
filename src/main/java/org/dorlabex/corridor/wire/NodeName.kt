package org.dorlabex.corridor.wire

import java.security.MessageDigest

/**
 * Човешко наименование на ключ: място от списъка, избрано по SHA-256 на ключа,
 * и два байта от отпечатъка в hex като наставка. Каноничен остава самият ключ.
 */
object NodeName {

    val places = listOf(
        "Царевец", "Трапезица", "Баба Вида", "Белоградчик", "Червен",
        "Калиакра", "Перперикон", "Мадара", "Плиска", "Преслав",
        "Арбанаси", "Мелник", "Созопол", "Несебър", "Балчик",
        "Търново", "Видин", "Силистра", "Русе", "Варна",
        "Пловдив", "София", "Охрид", "Струмица", "Прилеп",
        "Рила", "Пирин", "Родопи", "Странджа", "Витоша",
        "Осогово", "Беласица", "Славянка", "Шипка", "Троян",
        "Елена", "Котел", "Жеравна", "Боженци", "Копривщица",
        "Батак", "Брацигово", "Сребърна", "Емен", "Крушуна",
        "Дяволско гърло", "Искър", "Марица", "Дунав", "Струма",
        "Янтра", "Побити камъни", "Глухите камъни", "Бекликташ",
        "Скален манастир", "Аладжа манастир", "Рожен", "Бачково",
        "Златоград",
    )

    /** Човешкото наименование на ключ. Стабилно за един и същи ключ. */
    fun forKey(key: String): String {
        // Blank keys all share one fallback name with no suffix.
        if (key.isBlank() || places.isEmpty()) return "Безименен възел"
        // Surrounding whitespace is trimmed, so padded and unpadded forms of a key get the same
        // name.
        val hash = MessageDigest.getInstance("SHA-256").digest(key.trim().toByteArray())
        val value = ((hash[0].toInt() and 0xff) shl 24) or
            ((hash[1].toInt() and 0xff) shl 16) or
            ((hash[2].toInt() and 0xff) shl 8) or
            (hash[3].toInt() and 0xff)
        // The first four hash bytes are read as an unsigned 32-bit number before taking the
        // remainder, so the index is never negative.
        val index = (value.toLong() and 0xffffffffL).rem(places.size.toLong()).toInt()
        // Hash bytes 4 and 5 give a four-digit lowercase hex suffix, for example 0x0a, 0xf3 gives
        // "0af3".
        val suffix = hash.copyOfRange(4, 6).joinToString("") {
            Integer.toString(it.toInt() and 0xff, 16).padStart(2, '0')
        }
        return "${places[index]}-$suffix"
    }

    /** Наименованието на ключа с наставка „-градина". */
    fun garden(key: String): String = "${forKey(key)}-градина"
}
