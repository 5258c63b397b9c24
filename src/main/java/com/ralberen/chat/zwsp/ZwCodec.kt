/*
 * Hides bytes in text as zero-width characters, two bits per character from four code points,
 * appended after the visible text, so the text shows as the visible text alone.
 */
package com.ralberen.chat.zwsp

object ZwCodec {
    private const val ZW = "\u200B\u200C\u2060\u2063"

    fun pack(visible: String, cipher: ByteArray): String {
        val sb = StringBuilder(visible)
        for (b in cipher) {
            val v = b.toInt() and 0xFF
            for (shift in intArrayOf(6, 4, 2, 0)) sb.append(ZW[(v shr shift) and 3])
        }
        return sb.toString()
    }

    /** The visible text and the hidden bytes, or null bytes when the text carries none. */
    fun unpack(s: String): Pair<String, ByteArray?> {
        val visible = StringBuilder()
        val digits = mutableListOf<Int>()
        for (ch in s) {
            val d = ZW.indexOf(ch)
            if (d >= 0) digits.add(d) else visible.append(ch)
        }
        if (digits.size < 4) return visible.toString() to null
        val bytes = ByteArray(digits.size / 4) { i ->
            (digits[4 * i] shl 6 or (digits[4 * i + 1] shl 4) or (digits[4 * i + 2] shl 2) or digits[4 * i + 3]).toByte()
        }
        return visible.toString() to bytes
    }
}
