package org.dorlabex.corridor.config

/**
 * Настройките на monitor-а: наблюдаваните публични ключове, рутерите,
 * суровият JSON на identity и на BEP44 ключовете, и интервалът на проверка
 * в секунди (по подразбиране 30).
 *
 * `identityJson`/`bep44Json` пазят суровия JSON низ, не парсно дърво.
 */
data class MonitorConfig(
    val watchedPubs: List<String> = emptyList(),
    val routers: List<String> = emptyList(),
    val identityJson: String = "",
    val bep44Json: String = "",
    val pollSeconds: Int = 30,
)
