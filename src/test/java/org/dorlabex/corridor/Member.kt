/*
 * Builds a test member from fresh random Ed25519 seeds, one for identity and one for BEP44. It
 * exposes them as the JSON strings a MonitorConfig holds, and can build a ready config.
 */
package org.dorlabex.corridor

import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.dorlabex.corridor.config.MonitorConfig
import org.dorlabex.corridor.monitor.Keys
import org.json.JSONObject

/** A senate member for tests: its own identity and BEP44 key pairs. */
class Member(val alias: String) {
    private val identitySeed = seed()
    private val bep44Seed = seed()
    /**
     * Identity keys are Base64 while BEP44 keys are hex; the private part stored is the 32-byte
     * seed itself.
     */
    val identityPublic: String = b64(publicOf(identitySeed))
    val bep44Public: String = Keys.toHex(publicOf(bep44Seed))
    val identityJson: String = JSONObject().put("alias", alias).put("public_key", identityPublic)
        .put("private_key", b64(identitySeed)).toString()
    val bep44Json: String = JSONObject().put("pub", bep44Public).put("priv", Keys.toHex(bep44Seed)).toString()

    /**
     * Watches the BEP44 keys of the given members, in argument order, through the single router.
     */
    fun config(router: String, vararg watched: Member) =
        MonitorConfig(watched.map { it.bep44Public }, listOf(router), identityJson, bep44Json, 5)

    private fun seed() = ByteArray(32).also { SecureRandom().nextBytes(it) }
    /**
     * Offset 0 means the whole array is the seed.
     */
    private fun publicOf(seed: ByteArray) = Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
}
