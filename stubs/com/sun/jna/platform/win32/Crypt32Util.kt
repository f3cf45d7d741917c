// Stand-in for Windows DPAPI (jna-platform's Crypt32Util) off Windows, where the real class cannot load
// Crypt32. It seals data for the current user: AES-GCM under a random 256-bit key kept in a file that only
// this user can read, created on first use. Unprotecting foreign or damaged data throws, as DPAPI does.
package com.sun.jna.platform.win32

import java.io.File
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypt32Util {
    private val keyFile = File(System.getenv("APPDATA") ?: (System.getProperty("user.home") + "/.config"),
        "Microsoft/Protect/fds-standin.key")
    private val random = SecureRandom()

    private val key: SecretKey by lazy {
        if (!keyFile.exists()) {
            val dir = keyFile.parentFile.toPath()
            Files.createDirectories(dir, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
            // The key is written to a private temporary file and then linked into place, so a
            // process starting at the same moment sees either no key file or a complete one.
            val tmp = Files.createTempFile(dir, "key", ".tmp", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
            try {
                Files.write(tmp, KeyGenerator.getInstance("AES").apply { init(256, random) }.generateKey().encoded)
                try { Files.createLink(keyFile.toPath(), tmp) } catch (e: FileAlreadyExistsException) { }
            } finally {
                Files.delete(tmp)
            }
        }
        val bytes = keyFile.readBytes()
        check(bytes.size == 32) { "The DPAPI stand-in key file $keyFile is damaged." }
        SecretKeySpec(bytes, "AES")
    }

    /**
     * Returns the 12-byte IV followed by the ciphertext and its 16-byte tag.
     */
    @JvmStatic
    fun cryptProtectData(data: ByteArray): ByteArray {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return iv + cipher.doFinal(data)
    }

    /**
     * Throws when the data is too short or its tag does not verify under this user's key.
     */
    @JvmStatic
    fun cryptUnprotectData(data: ByteArray): ByteArray {
        require(data.size >= 12 + 16) { "The data is not protected data." }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, 12))
        return cipher.doFinal(data, 12, data.size - 12)
    }
}
