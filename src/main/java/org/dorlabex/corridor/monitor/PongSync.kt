package org.dorlabex.corridor.monitor

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.dorlabex.corridor.config.ConfigSummary
import org.dorlabex.corridor.config.MonitorConfig
import org.dorlabex.corridor.network.BootstrapPlan
import org.dorlabex.corridor.wire.Bep44
import org.dorlabex.corridor.wire.CompactNodes
import org.dorlabex.corridor.wire.DhtClient
import org.dorlabex.corridor.wire.DhtRouter
import org.dorlabex.corridor.wire.NodeRef
import org.dorlabex.corridor.wire.Pong

/**
 * Обмен на PONG записи през DHT:
 *  - pull: чете „pong" items на наблюдаваните ключове и записва в
 *    кеша кандидатите, които минат проверка.
 *  - publish: подписва и публикува собствен PONG от кешираните възли.
 */
object PongSync {
    /** Минимален интервал между две публикации (6 ч). */
    const val PUBLISH_INTERVAL_MS: Long = 21_600_000L

    /**
     * Caps both the probes per pull and the nodes put in one published PONG.
     */
    private const val PROBE_LIMIT = 34
    private const val CANDIDATE_LIMIT = 200
    private const val MIN_PUBLISH_NODES = 8

    /** Дърпа PONG-овете на наблюдаваните аутхори и преверява кандидатите. */
    suspend fun pull(config: MonitorConfig, context: Context): Int =
        withContext(Dispatchers.IO) {
            val pubs = watchedPubs(config)
            if (pubs.isEmpty()) return@withContext 0
            val client = dhtClient(config, context)
            var accepted = 0
            try {
                val candidates = mutableListOf<NodeRef>()
                for (pub in pubs) {
                    val publicKey = Keys.hex(pub) ?: continue
                    val item = client.getItem(publicKey, Pong.SALT) ?: continue
                    val pong = Pong.parse(item.value) ?: continue
                    // Lists that are not fresh do not count toward the accepted total.
                    if (!Pong.isFresh(pong)) continue
                    candidates += pong.nodes
                    accepted++
                }
                // Всеки кандидат се проверява, преди да влезе в кеша.
                val verified = mutableListOf<NodeRef>()
                var probes = 0
                // Candidates from all authors are pooled and cleaned with a limit of 200 before
                // probing.
                for (node in CompactNodes.clean(candidates, CANDIDATE_LIMIT)) {
                    // Counts attempts, not successes, so at most 34 nodes are probed per pull even
                    // if most fail.
                    if (probes >= PROBE_LIMIT) break
                    if (verified.size >= PROBE_LIMIT) break
                    probes++
                    if (client.verifies(node)) verified += node
                }
                // Runs even when nothing verified; an empty list still rewrites the cache,
                // dropping stale lines.
                PongCache.mergeVerified(context, verified)
                if (accepted > 0) {
                    MmLog.add("PONG: приети $accepted списъка · проверени възли: ${verified.size}")
                }
            } finally {
                client.close()
            }
            // Counts accepted lists, not verified nodes.
            accepted
        }

    /**
     * Подпечатва и публикува мобилен PONG. Връща true при реална
     * поява в DHT; false ако е рано (cadence), няма достатъчно
     * верифицирани възлови или ключът не е наличен.
     */
    suspend fun publish(config: MonitorConfig, context: Context): Boolean =
        withContext(Dispatchers.IO) {
            val key = Keys.bep44(config.bep44Json) ?: return@withContext false
            // Signing at most 34 cached nodes keeps the payload no larger than what pull probes
            // per round.
            val nodes = PongCache.load(context).take(PROBE_LIMIT)
            // With fewer than 8 current cached nodes nothing is sent and the publish time is left
            // unchanged.
            if (nodes.size < MIN_PUBLISH_NODES) return@withContext false
            val now = System.currentTimeMillis()
            // Example: published at 1,000,000 ms, a call at 20,000,000 ms is 19,000,000 apart,
            // below 21,600,000, so it returns false.
            if (now - PongCache.lastPublish(context) < PUBLISH_INTERVAL_MS) {
                return@withContext false
            }
            val payload = Pong.build(nodes)
            val client = dhtClient(config, context)
            try {
                // Следващият seq е текущият в DHT плюс едно; CAS само при
                // вече съществуващ запис.
                val current = client.getItem(key.publicKey, Pong.SALT)?.seq ?: 0L
                // Seq starts at 1 when no item exists; it must exceed the stored seq or nodes keep
                // the older value.
                val nextSeq = current + 1
                val signature = Bep44.sign(key.privateKey, nextSeq, payload, Pong.SALT)
                val stored = client.putMutable(
                    publicKey = key.publicKey,
                    salt = Pong.SALT,
                    seq = nextSeq,
                    value = payload,
                    signature = signature,
                    cas = current.takeIf { it > 0 },
                )
                if (stored > 0) {
                    // Only a store accepted by at least one node starts the 6-hour interval; a
                    // failed put can be retried on the next call.
                    PongCache.markPublished(context, now)
                    MmLog.add("PONG: ${nodes.size} възела · seq $nextSeq · приеха $stored")
                    true
                } else {
                    MmLog.add("PONG: нито един възел не прие · seq $nextSeq")
                    false
                }
            } finally {
                client.close()
            }
        }

    /**
     * Наблюдаваните публични ключове плюс собствения BEP44 ключ:
     * нормализирани, само 64-символни, без повторения.
     */
    fun watchedPubs(config: MonitorConfig): List<String> {
        val own = ConfigSummary.of(config).bep44Public
        // The own key is added so pull also reads this device's own PONG.
        return (config.watchedPubs + listOfNotNull(own))
            .map { it.trim().lowercase() }
            .filter { it.length == 64 }
            .distinct()
    }

    internal fun dhtClient(config: MonitorConfig, context: Context): DhtClient =
        DhtClient(
            routers = BootstrapPlan().addresses(config.routers).mapNotNull { DhtRouter.parse(it) },
            seed = PongCache.load(context),
        )
}
