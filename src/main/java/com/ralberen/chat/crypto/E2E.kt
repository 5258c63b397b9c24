/*
 * End-to-end primitives for private messages: base64 text, an ECDH agreement between my private
 * key and a peer's public key hashed with SHA-256 into an AES key, and AES/GCM whose random IV
 * is carried in front of the cipher.
 */
package com.ralberen.chat.crypto

import java.security.KeyFactory
import java.security.KeyPair
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object E2E {
    private const val IV_LEN = 12

    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /** Throws IllegalArgumentException on text that is not base64 (android.util.Base64 skips such characters). */
    fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)

    fun deriveSharedKey(kp: KeyPair, peerPubB64: String): ByteArray {
        val peerPub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(peerPubB64)))
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(kp.private)
        ka.doPhase(peerPub, true)
        return MessageDigest.getInstance("SHA-256").digest(ka.generateSecret())
    }

    fun encrypt(key: ByteArray, text: String): ByteArray {
        val iv = ByteArray(IV_LEN).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return iv + c.doFinal(text.toByteArray(Charsets.UTF_8))
    }

    /** Throws on a wrong key or altered bytes. */
    fun decrypt(key: ByteArray, cipher: ByteArray): String {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, cipher, 0, IV_LEN))
        return String(c.doFinal(cipher, IV_LEN, cipher.size - IV_LEN), Charsets.UTF_8)
    }
}
