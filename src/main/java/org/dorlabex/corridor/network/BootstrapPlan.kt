package org.dorlabex.corridor.network

import org.dorlabex.corridor.config.ConfigCodec

/** The DHT routers to start from: only the configured ones, as `host:port`. */
class BootstrapPlan {
    fun addresses(routers: List<String>): List<String> = ConfigCodec.normalizeRouters(routers)
}
