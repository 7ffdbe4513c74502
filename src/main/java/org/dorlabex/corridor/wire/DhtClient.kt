package org.dorlabex.corridor.wire

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom

/** How many of the closest nodes a put is sent to. */
private const val PUBLISH_TARGETS = 8

/**
 * Minimal BEP-5 DHT client for BEP-44 mutable item get and put, using one datagram at a
 * time on a single socket.
 *
 * It keeps a table of known nodes (seeded from routers and seed nodes, fed by `get` and
 * `find_node` responses) so later lookups can start near the target instead of always
 * walking out from the routers. Node ids are not checked against BEP-42 (any well-formed
 * id is accepted).
 */
class DhtClient(
    private val routers: List<DhtRouter>,
    private val timeoutMs: Int = 1500,
    private val rounds: Int = 10,
    private val alpha: Int = 4,
    seed: List<NodeRef> = emptyList(),
) : AutoCloseable {

    /** Answered queries since the last [resetStats]. */
    var responses = 0
        private set
    var sendErrors = 0
        private set
    private var lastErrorCode = 0

    var lastPutTokens = 0
        private set
    var lastPutSent = 0
        private set
    var lastPutConflicts = 0
        private set
    var lastPutStale = 0
        private set
    var lastPutTimeouts = 0
        private set
    var lastPutOther = 0
        private set
    private var transaction = 0

    private val socket = DatagramSocket()
    private val nodeId = ByteArray(20).also { SecureRandom().nextBytes(it) }

    /** Known nodes (address -> node id, or null if never heard from) warming across lookups. */
    private val known = LinkedHashMap<DhtRouter, ByteArray?>()
    private var seedIds = emptyMap<DhtRouter, ByteArray>()
    private val deadUntil = HashMap<DhtRouter, Long>()

    init {
        socket.soTimeout = timeoutMs
        updateSeeds(seed)
    }

    fun updateSeeds(nodes: List<NodeRef>) {
        val cleaned = CompactNodes.clean(nodes, 400).associate { DhtRouter(it.host, it.port) to it.id }
        // putIfAbsent keeps ids already learned from the network rather than letting seed data
        // overwrite them.
        for ((router, id) in cleaned) known.putIfAbsent(router, id)
        for ((router, id) in seedIds) {
            // A node dropped from the new seed list is removed only if its id is still the seeded
            // one. A node whose id was since learned from a response is kept.
            if (router !in cleaned && known[router]?.contentEquals(id) == true) known.remove(router)
        }
        seedIds = cleaned
    }

    override fun close() {
        runCatching { socket.close() }
    }

    fun resetStats() {
        responses = 0
        sendErrors = 0
    }

    /** BEP-44 get: the highest-seq mutable item under [publicKey]+[salt], signature-verified. */
    fun getItem(publicKey: ByteArray, salt: String): MutableItem? {
        if (publicKey.size != 32) return null
        val target = Bep44.target(publicKey, salt)
        val found = lookup(target).items
        var best: MutableItem? = null
        for (item in found) {
            // Items stored under a different key are ignored even if their signature checks out.
            if (!item.key.contentEquals(publicKey)) continue
            if (!Bep44.verify(publicKey, item.sig, item.seq, item.value, salt)) continue
            // The strict > keeps the first item seen when two items share the same seq.
            if (best == null || item.seq > best.seq) best = item
        }
        return best
    }

    /**
     * BEP-44 put: store the mutable item at the closest known nodes to its target. Gets to
     * collect write tokens, then puts to the closest few. Returns how many nodes accepted it.
     */
    fun putMutable(publicKey: ByteArray, salt: String, seq: Long, value: ByteArray, signature: ByteArray, cas: Long? = null): Int {
        if (publicKey.size != 32) return 0
        val target = Bep44.target(publicKey, salt)
        val result = lookup(target, stopOnItems = false)
        val closest = known.entries
            .filter { it.value != null }
            .sortedWith { a, b -> compareDistance(a.value!!, b.value!!, target) }
            .map { it.key }
            .take(PUBLISH_TARGETS)
        val tokens = LinkedHashMap<DhtRouter, ByteArray>()
        for (router in closest) {
            // Closest nodes that gave no token during the lookup are asked once more directly.
            // Nodes still without a token are skipped, so fewer than 8 puts may be sent.
            val tok = result.tokens[router] ?: tokenFor(router, target) ?: continue
            tokens[router] = tok
        }
        lastPutTokens = tokens.size
        lastPutSent = 0
        lastPutConflicts = 0
        lastPutStale = 0
        lastPutTimeouts = 0
        lastPutOther = 0
        var ok = 0
        for ((router, tok) in tokens) {
            val args = linkedMapOf<String, Any>(
                "id" to nodeId, "v" to value, "k" to publicKey, "seq" to seq,
                "sig" to signature, "token" to tok,
            )
            // Salt goes on the wire only when it is non-empty, so an empty salt gives the same
            // message as no salt.
            if (salt.isNotEmpty()) args["salt"] = salt.toByteArray()
            cas?.let { args["cas"] = it }
            lastPutSent++
            if (query(router, "put", args) != null) ok++
            else when (lastErrorCode) {
                // lastErrorCode stays 0 when the put timed out or could not be sent. In BEP-44,
                // 301 is a CAS mismatch and 302 is a seq lower than the one the node already
                // stores.
                0 -> lastPutTimeouts++
                301 -> lastPutConflicts++
                302 -> lastPutStale++
                else -> lastPutOther++
            }
        }
        return ok
    }

    /** BEP-5 ping: true if [router] answers at all within the timeout. */
    fun ping(router: DhtRouter): Boolean = query(router, "ping", mapOf("id" to nodeId)) != null

    /** True only if [node] answers from its advertised address with its advertised id. */
    fun verifies(node: NodeRef): Boolean {
        // Nodes with a non-public address or an invalid port are rejected without any packet being
        // sent.
        if (!CompactNodes.isPublic(node.host) || node.port !in 1..65535) return false
        val response = query(DhtRouter(node.host, node.port), "ping", mapOf("id" to nodeId))
        val answeredId = response?.get("id") as? ByteArray ?: return false
        return answeredId.contentEquals(node.id)
    }

    /** Known public DHT nodes with advertised ids. */
    fun knownNodes(): List<Pair<DhtRouter, ByteArray>> = known.entries
        .filter { it.value != null && CompactNodes.isPublic(it.key.host) }
        .map { it.key to it.value!! }

    /** Current ping status for every configured router. */
    fun probeRouters(): List<Pair<DhtRouter, Boolean>> = routers.map { it to ping(it) }

    /** Sends a KRPC query and returns the `r` map, or null on timeout or error. */
    private fun query(router: DhtRouter, name: String, args: Map<String, Any>): Map<String, Any?>? {
        // The counter increments on every query, including pings and token requests, so each
        // outstanding query has its own id.
        transaction++
        lastErrorCode = 0
        val tid = transaction.toString().toByteArray(Charsets.US_ASCII)
        val message = Bencode.encode(
            mapOf("t" to tid, "y" to "q", "q" to name, "a" to args)
        )
        val addr = try {
            InetSocketAddress(InetAddress.getByName(router.host), router.port)
        } catch (e: Exception) {
            sendErrors++
            markDead(router)
            return null
        }
        try {
            socket.send(DatagramPacket(message, message.size, addr))
        } catch (e: Exception) {
            sendErrors++
            markDead(router)
            return null
        }

        val deadline = System.currentTimeMillis() + timeoutMs
        // 65536 bytes holds any UDP payload, so a reply is never truncated.
        val buf = ByteArray(65536)
        while (true) {
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) {
                markDead(router)
                return null
            }
            // The socket timeout shrinks to the time left, so the whole wait stays within
            // timeoutMs however many unrelated packets arrive. A value of at least 1 is needed
            // because a timeout of 0 would block forever.
            socket.soTimeout = remaining.toInt().coerceAtLeast(1)
            val packet = DatagramPacket(buf, buf.size)
            try {
                socket.receive(packet)
            } catch (e: SocketTimeoutException) {
                markDead(router)
                return null
            } catch (e: Exception) {
                markDead(router)
                return null
            }
            // Replies from any other address are dropped and the wait goes on. A stray or spoofed
            // packet cannot answer this query, but it does use up the same deadline.
            if (packet.socketAddress != addr) continue
            val msg = try {
                @Suppress("UNCHECKED_CAST")
                Bencode.decode(packet.data.copyOf(packet.length)) as? Map<String, Any?>
            } catch (e: Exception) {
                null
            } ?: continue
            val t = msg["t"] as? ByteArray ?: continue
            // The transaction id is the counter as ASCII decimal, so only the reply to this exact
            // query is accepted. Late replies to earlier queries are skipped.
            if (!t.contentEquals(tid)) continue
            // Any matching reply clears the dead mark, including an `e` error reply, because the
            // node is reachable.
            deadUntil.remove(router)
            return when ((msg["y"] as? ByteArray)?.toString(Charsets.US_ASCII)) {
                "r" -> {
                    responses++
                    @Suppress("UNCHECKED_CAST")
                    msg["r"] as? Map<String, Any?>
                }
                "e" -> {
                    // A KRPC error is a list of [code, message]. If the code is missing or not an
                    // integer, it is recorded as -1 so it can't be mistaken for 0, which means no
                    // error reply arrived.
                    lastErrorCode = ((msg["e"] as? List<*>)?.firstOrNull() as? Long)?.toInt() ?: -1
                    null
                }
                else -> null
            }
        }
    }

    /** Asks [router] for a write token for [target], via a plain BEP-44 get. */
    private fun tokenFor(router: DhtRouter, target: ByteArray): ByteArray? {
        val resp = query(router, "get", mapOf("id" to nodeId, "target" to target)) ?: return null
        return (resp["token"] as? ByteArray)?.takeIf { it.isNotEmpty() }
    }

    private data class LookupResult(val tokens: Map<DhtRouter, ByteArray>, val items: List<MutableItem>)

    /**
     * Iterative get over the known nodes closest to [target]. Queries the [alpha] nearest
     * unqueried, non-dead candidates per round with a plain `get`, falling back to
     * `find_node` when the `get` gets no answer. Stops early once [tokenGoal] tokens are
     * collected (if positive). Trims the table to the closest 128 plus the routers once it
     * grows past 256.
     */
    private fun lookup(target: ByteArray, stopOnItems: Boolean = true, tokenGoal: Int = 0): LookupResult {
        for (router in routers) known.putIfAbsent(router, null)
        /**
         * When the table passes 256 entries, it is cut to the 128 nodes closest to this target
         * plus the routers. Entries without an id that are not routers are dropped.
         */
        if (known.size > 256) {
            val keep = known.entries.filter { it.value != null }
                .sortedWith { a, b -> compareDistance(a.value!!, b.value!!, target) }
                .take(128).map { it.key }.toMutableSet()
            keep.addAll(routers)
            known.keys.retainAll(keep)
        }

        val tokens = LinkedHashMap<DhtRouter, ByteArray>()
        val items = ArrayList<MutableItem>()
        val queried = HashSet<DhtRouter>()

        for (round in 0 until rounds) {
            // When reading, two items are enough to stop. getItem then picks the highest valid seq
            // among those found.
            if (stopOnItems && items.size >= 2) break
            if (tokenGoal > 0 && tokens.size >= tokenGoal) break
            val now = System.currentTimeMillis()
            val candidates = known.keys.filter { it !in queried && (deadUntil[it] ?: 0L) <= now }
            if (candidates.isEmpty()) break
            val batch = candidates.sortedWith { a, b ->
                val ia = known[a]; val ib = known[b]
                when {
                    ia == null && ib == null -> 0
                    // Entries with no known id (routers and fresh seeds) sort after every node
                    // with an id, so they are only queried once closer nodes run out.
                    ia == null -> 1
                    ib == null -> -1
                    else -> compareDistance(ia, ib, target)
                }
            }.take(alpha)
            for (router in batch) {
                queried.add(router)
                val args = mapOf("id" to nodeId, "target" to target)
                val resp = query(router, "get", args)
                if (resp != null) {
                    absorb(tokens, items, router, resp)
                } else {
                    // A node that doesn't answer `get` is retried with `find_node` so its contacts
                    // can still widen the search. That reply rarely carries a token.
                    query(router, "find_node", args)?.let { absorb(tokens, items, router, it) }
                }
            }
        }

        val chosenKeys = known.entries
            .filter { it.value != null }
            .sortedWith { a, b -> compareDistance(a.value!!, b.value!!, target) }
            .map { it.key }.take(PUBLISH_TARGETS)
        val chosenTokens = LinkedHashMap<DhtRouter, ByteArray>()
        for (router in chosenKeys) {
            // Only tokens from the 8 closest id-known nodes are returned, matching the set
            // putMutable writes to.
            tokens[router]?.let { chosenTokens[router] = it }
        }
        return LookupResult(chosenTokens, items)
    }

    /** Folds a `get`/`find_node` response into the node table, token set, and item list. */
    private fun absorb(
        tokens: MutableMap<DhtRouter, ByteArray>,
        items: MutableList<MutableItem>,
        router: DhtRouter,
        resp: Map<String, Any?>,
    ) {
        (resp["id"] as? ByteArray)?.let { if (it.size == 20) known[router] = it }
        (resp["token"] as? ByteArray)?.let { if (it.isNotEmpty()) tokens[router] = it }
        (resp["nodes"] as? ByteArray)?.let { nodes ->
            for ((id, host, port) in decodeNodes(nodes)) {
                // Nodes with port 0 or a non-public address are never added, so a response cannot
                // point lookups at local hosts.
                if (port > 0 && CompactNodes.isPublic(host)) known.putIfAbsent(DhtRouter(host, port), id)
            }
        }
        val key = resp["k"] as? ByteArray
        val value = resp["v"] as? ByteArray
        val seq = resp["seq"] as? Long
        val sig = resp["sig"] as? ByteArray
        if (key != null && key.size == 32 && value != null && seq != null && sig != null) {
            items.add(MutableItem(key, value, seq, sig))
        }
    }

    private fun markDead(router: DhtRouter) {
        // A node that fails is skipped by lookups for 180,000 ms (3 minutes). Direct ping and put
        // still query it.
        deadUntil[router] = System.currentTimeMillis() + 180_000L
    }

    private fun compareDistance(a: ByteArray, b: ByteArray, target: ByteArray): Int =
        Bencode.compareUnsigned(xor(a, target), xor(b, target))

    private fun xor(a: ByteArray, b: ByteArray): ByteArray {
        // If the ids differ in length, the distance covers only the shorter prefix. Node ids are
        // only stored at 20 bytes, as checked in absorb.
        val n = minOf(a.size, b.size)
        val out = ByteArray(n)
        for (i in 0 until n) out[i] = (a[i].toInt() xor b[i].toInt()).toByte()
        return out
    }

    /** Decodes the packed `nodes` field into (id, host, port) entries. */
    private fun decodeNodes(data: ByteArray): List<Triple<ByteArray, String, Int>> =
        CompactNodes.decode(data).map { Triple(it.id, it.host, it.port) }
}
