/*
 * Holds my secp256r1 key pair. loadOrCreate reads it from Prefs (base64 of the encoded keys) and
 * makes and stores a new one when none is stored or it cannot be read. uploaded lives only in
 * memory and refers to the pair held, so each process start or new pair uploads the public key once.
 */
package com.ralberen.chat.crypto

import com.ralberen.chat.data.Prefs
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

object KeyManager {
    private var keyPair: KeyPair? = null
    var uploaded = false
        private set

    fun loadOrCreate(prefs: Prefs) {
        keyPair = try {
            val f = KeyFactory.getInstance("EC")
            KeyPair(
                f.generatePublic(X509EncodedKeySpec(E2E.unb64(prefs.myPublicKey!!))),
                f.generatePrivate(PKCS8EncodedKeySpec(E2E.unb64(prefs.myPrivateKeyEnc!!))),
            )
        } catch (_: Exception) {
            val gen = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            gen.generateKeyPair().also {
                uploaded = false
                prefs.myPublicKey = E2E.b64(it.public.encoded)
                prefs.myPrivateKeyEnc = E2E.b64(it.private.encoded)
            }
        }
    }

    fun get(): KeyPair? = keyPair

    fun publicKeyB64(): String = keyPair?.let { E2E.b64(it.public.encoded) } ?: ""

    fun markUploaded() { uploaded = true }

    fun looksValid(pubB64: String): Boolean = try {
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(E2E.unb64(pubB64))) is ECPublicKey
    } catch (_: Exception) { false }
}
