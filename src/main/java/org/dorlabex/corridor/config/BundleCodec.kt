/*
 * Turns pasted JSON text into a BundleData holding an identity object, a bep44 object, router
 * entries and watched pubs. The two objects may be nested under their own keys or sit at the top
 * level, and the lists pass through ConfigCodec normalization. Invalid JSON returns null.
 */
package org.dorlabex.corridor.config

import org.json.JSONException
import org.json.JSONObject

object BundleCodec {
    fun parse(text: String): BundleData? {
        val root = try {
            JSONObject(text.trim())
        } catch (e: JSONException) {
            return null
        }
        // The whole root is used as the identity only when it has both private_key and public_key,
        // so a flat file can serve as identity, bep44 or both.
        val identity =
            root.optJSONObject("identity")
                ?: if (root.has("private_key") && root.has("public_key")) root else null
        val bep44 =
            root.optJSONObject("bep44")
                ?: if (root.has("pub") && root.has("priv")) root else null

        val routers = ConfigCodec.normalizeRouters(readList(root, "routers"))
        val pubs = ConfigCodec.normalizePubs(readList(root, "watched_pubs"))
        // JSON that parses but yields none of the four parts returns null, the same as unparseable
        // text.
        if (identity == null && bep44 == null && routers.isEmpty() && pubs.isEmpty()) return null

        // The objects are pretty-printed with an indent of 2, and a missing object becomes an
        // empty string.
        return BundleData(
            identityJson = identity?.toString(2).orEmpty(),
            bep44Json = bep44?.toString(2).orEmpty(),
            routers = routers,
            pubs = pubs
        )
    }

    // Accepts either a JSON array or a delimited string under the key.
    private fun readList(root: JSONObject, key: String): List<String> {
        root.optJSONArray(key)?.let { array ->
            return (0 until array.length()).map { array.optString(it) }
        }
        return ConfigCodec.lines(root.optString(key))
    }
}
