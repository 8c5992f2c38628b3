package com.brarolia.pos.core.license

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Verifies an RS256 JWT's signature and returns its decoded payload JSON, or null if the
 * signature is invalid / the token is malformed / the algorithm isn't RS256.
 *
 * The payload itself is not inspected here; fields this client doesn't know are left to the caller.
 */
fun verifySignedPayload(token: String, publicKey: String): String? {
    val parts = token.split(".")
    // Anything other than exactly three dot-separated segments is rejected, including a trailing
    // dot that adds an empty fourth segment.
    if (parts.size != 3) return null
    val (headerB64, payloadB64, signatureB64) = parts
    // Decode, key and crypto exceptions all become null. The inner `return null` exits
    // verifySignedPayload because runCatching is inline.
    return runCatching {
        val header = String(Base64.getUrlDecoder().decode(headerB64))
        // Only accept RS256 — blocks the `alg: none` / algorithm-confusion downgrade attack.
        if (!header.contains("\"RS256\"")) return null
        val pub = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
        val sig = Signature.getInstance("SHA256withRSA").apply {
            initVerify(pub)
            // The signed input is the segment text as received, not re-encoded.
            update("$headerB64.$payloadB64".toByteArray(Charsets.US_ASCII))
        }
        if (!sig.verify(Base64.getUrlDecoder().decode(signatureB64))) return null
        String(Base64.getUrlDecoder().decode(payloadB64))
    }.getOrNull()
}
