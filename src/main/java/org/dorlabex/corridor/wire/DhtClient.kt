package org.dorlabex.corridor.wire

/**
 * Being private, this constant is visible only inside DhtClient.kt.
 */
private const val PUBLISH_TARGETS = 8
