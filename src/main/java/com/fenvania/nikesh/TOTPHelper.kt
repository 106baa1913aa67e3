/*
 * Creates and checks six-digit time-based one-time codes from a base32 secret. Each code is an
 * HMAC-SHA1 of the 30-second window count since the epoch, keyed with the decoded secret and
 * reduced by dynamic truncation. verifyCode also accepts codes from the windows on either side of
 * the current one.
 */
package com.fenvania.nikesh

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.asKotlinRandom

object TOTPHelper {
    fun generateSecretKey(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val random = SecureRandom().asKotlinRandom()
        // 16 characters of 5 bits each make an 80-bit secret, which decodes to 10 bytes.
        return (1..16).map { chars.random(random) }.joinToString("")
    }

    fun getTOTPCode(secret: String): String {
        // Integer division gives the window number: at 95 s after the epoch, 95000 / 1000 / 30 =
        // 3.
        val timeIndex = System.currentTimeMillis() / 1000 / 30
        return getTOTPCode(secret, timeIndex)
    }

    private fun getTOTPCode(secret: String, timeIndex: Long): String {
        val bytes = decodeBase32(secret)
        // The window number, as 8 big-endian bytes, is the HMAC message.
        val time = ByteBuffer.allocate(8).putLong(timeIndex).array()
        
        val mac = Mac.getInstance("HmacSHA1")
        val keySpec = SecretKeySpec(bytes, "HmacSHA1")
        mac.init(keySpec)
        val hash = mac.doFinal(time)
        
        // The low 4 bits of the last byte pick an offset from 0 to 15. Masking with 0x7F clears
        // the sign bit, so the 4 bytes read there form a non-negative 31-bit number, and % 1000000
        // keeps its last six digits.
        val offset = hash[hash.size - 1].toInt() and 0xF
        val truncatedHash = ((hash[offset].toInt() and 0x7F) shl 24) or
                            ((hash[offset + 1].toInt() and 0xFF) shl 16) or
                            ((hash[offset + 2].toInt() and 0xFF) shl 8) or
                            (hash[offset + 3].toInt() and 0xFF)
        
        val otp = truncatedHash % 1000000
        // Zero-padded to six ASCII digits, e.g. 42 gives "000042", whatever the device language.
        return String.format(Locale.US, "%06d", otp)
    }

    fun verifyCode(secret: String, code: String): Boolean {
        val timeIndex = System.currentTimeMillis() / 1000 / 30
        // Check current, previous and next window for clock drift
        for (i in -1..1) {
            if (getTOTPCode(secret, timeIndex + i) == code) return true
        }
        return false
    }

    private fun decodeBase32(base32: String): ByteArray {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val input = base32.uppercase()
        // Characters outside the alphabet, such as padding or spaces, are skipped rather than
        // rejected.
        val bits = input.map { chars.indexOf(it) }.filter { it >= 0 }
        
        val bytes = mutableListOf<Byte>()
        var buffer = 0
        var bitsLeft = 0
        
        for (bit in bits) {
            buffer = (buffer shl 5) or bit
            bitsLeft += 5
            if (bitsLeft >= 8) {
                bitsLeft -= 8
                // Every 8 collected bits become one byte; fewer than 8 bits left at the end are
                // dropped.
                bytes.add(((buffer shr bitsLeft) and 0xFF).toByte())
            }
        }
        return bytes.toByteArray()
    }
}
