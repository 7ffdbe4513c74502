/*
 * Turns a raw outgoing line into an Addressed result: unprefixed text goes to the selected
 * recipient, and a leading @name picks one by contact name.
 */
package org.dorlabex.corridor.monitor

object Addressing {
    /**
     * Group 1 is the name before the first whitespace; group 2 is the rest, possibly multi-line.
     */
    private val pattern = Regex("^@(\\S+)\\s+([\\s\\S]+)$")

    fun parse(raw: String, contacts: List<Pair<String, String>>, selectedRecipientKey: String? = null): Addressed {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return Addressed("", null, "празно съобщение")
        if (!trimmed.startsWith("@")) return Addressed(trimmed, selectedRecipientKey)
        val match = pattern.find(trimmed) ?: return Addressed("", null, "след @име трябва текст")
        val name = match.groupValues[1]
        val body = match.groupValues[2].trim()
        if (body.isEmpty()) return Addressed("", null, "след @име трябва текст")
        if (name.equals("all", ignoreCase = true)) return Addressed(body, null)
        // Two pairs sharing one key count once, so only distinct keys make a name ambiguous.
        val keys = contacts.filter { it.first.equals(name, ignoreCase = true) }.map { it.second }.distinct()
        return when {
            keys.isEmpty() -> Addressed("", null, "непознат адресат @$name")
            keys.size > 1 -> Addressed(
                "",
                null,
                "има повече от един сенатор с име @$name — избери получател от списъка и премахни @името",
            )
            else -> Addressed(body, keys.single())
        }
    }
}
