/*
 * Holds the parsed bundle parts. mergeRouters puts the existing routers first, so after
 * normalization a duplicate keeps its earlier position, and the result is newline-joined.
 */
package org.dorlabex.corridor.config

data class BundleData(
    val identityJson: String,
    val bep44Json: String,
    val routers: List<String>,
    val pubs: List<String>
) {
    fun mergeRouters(existing: String): String =
        ConfigCodec.normalizeRouters(ConfigCodec.lines(existing) + routers).joinToString("\n")
}
