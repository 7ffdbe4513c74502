// Stand-in for the BitTorrent mainline DHT, which can't be reached here: one real BEP-5/BEP-44 node
// (npm package bittorrent-dht) listening on 127.0.0.1 only, with no bootstrap. Prints its UDP port on
// the first line, then runs until it is stopped. Usage: node stubs/dht-node.js [port]
import crypto from 'node:crypto'
import DHT from 'bittorrent-dht'

// Ed25519 check for mutable items: the raw 32-byte key wrapped as DER SPKI for node's crypto.
const SPKI_PREFIX = Buffer.from('302a300506032b6570032100', 'hex')
function verify (signature, message, publicKey) {
  try {
    const key = crypto.createPublicKey({ key: Buffer.concat([SPKI_PREFIX, publicKey]), format: 'der', type: 'spki' })
    return crypto.verify(null, message, key, signature)
  } catch (e) {
    return false
  }
}

const dht = new DHT({ bootstrap: false, host: '127.0.0.1', verify })
dht.listen(Number(process.argv[2] || 0), '127.0.0.1', () => console.log(dht.address().port))
for (const signal of ['SIGINT', 'SIGTERM']) process.on(signal, () => dht.destroy(() => process.exit(0)))
