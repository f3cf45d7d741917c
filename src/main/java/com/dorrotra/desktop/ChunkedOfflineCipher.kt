/*
 * Encrypts a stream into a chunked AES-GCM format and reads it back, either as a whole stream, by
 * resuming an interrupted write, or by random access. The file starts with the magic bytes and the
 * chunk size as a 12-byte header. Each chunk then holds a 4-byte plaintext length, a 12-byte IV,
 * and the ciphertext with its 16-byte tag, and a zero length marks the end. Every chunk is
 * authenticated with its 0-based index as an 8-byte big-endian AAD, so chunks that are reordered
 * or moved fail to decrypt. All four paths share the header constants and this layout, so any
 * change to it must be made in all of them.
 */
package com.dorrotra.desktop

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object ChunkedOfflineCipher {
    private val magic = byteArrayOf(0x46, 0x44, 0x53, 0x43, 0x48, 0x32, 0x0D, 0x0A)
    private const val chunkBytes = 1024 * 1024
    private const val ivBytes = 12
    private const val tagBytes = 16
    private const val headerBytes = 8L + 4L

    /**
     * Accumulates all cipher output and compares its size with expected. For encryption that is
     * plaintext plus the tag, and for decryption it is the plaintext alone. A full 1,048,576-byte
     * chunk is fed in 16 steps of 65,536 bytes. A tag mismatch surfaces as an exception from
     * doFinal.
     */
    private fun runGcm(cipher: Cipher, input: ByteArray, offset: Int, length: Int, expected: Int): ByteArray {
        // Feed the cipher in 64 KiB steps and verify the complete
        // authenticated result rather than trusting a single doFinal call.
        val result = ByteArrayOutputStream(expected)
        var position = offset
        val limit = offset + length
        while (position < limit) {
            val step = minOf(64 * 1024, limit - position)
            cipher.update(input, position, step)?.let(result::write)
            position += step
        }
        cipher.doFinal()?.let(result::write)
        if (result.size() != expected) {
            throw IOException("Offline video encryption is not supported correctly on this device.")
        }
        return result.toByteArray()
    }

    /**
     * Consumes up to magic.size bytes from input, so the caller must reopen or reset the stream
     * before decrypting. A stream shorter than the magic returns false instead of throwing.
     */
    fun hasHeader(input: InputStream): Boolean {
        val actual = ByteArray(magic.size)
        var filled = 0
        while (filled < actual.size) {
            val read = input.read(actual, filled, actual.size - filled)
            if (read < 0) return false
            filled += read
        }
        return actual.contentEquals(magic)
    }

    /**
     * onChunk receives the running plaintext total after each chunk, not the chunk size. Empty
     * input produces only the header and the zero terminator.
     */
    fun encrypt(input: InputStream, output: OutputStream, key: SecretKey, onChunk: (Long) -> Unit = {}) {
        val data = DataOutputStream(output)
        data.write(magic)
        data.writeInt(chunkBytes)
        val plain = ByteArray(chunkBytes)
        var producedPlain = 0L
        var counter = 0L
        while (true) {
            var read = 0
            // Fills the buffer completely unless the stream ends, so that only the last chunk can
            // be shorter than chunkBytes. SeekableReader.readAt relies on this to compute chunk
            // indexes by division.
            while (read < plain.size) {
                val count = input.read(plain, read, plain.size - read)
                if (count < 0) break
                if (count != 0) read += count
            }
            // Input of exactly 1 MiB gives one full chunk. The next pass then reads 0 bytes and
            // ends the loop here, so no empty chunk is written.
            if (read == 0) break
            // A new cipher per chunk, initialised without parameters, lets the provider generate a
            // fresh IV each time, so an IV is never reused under the key.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            cipher.updateAAD(ByteBuffer.allocate(Long.SIZE_BYTES).putLong(counter).array())
            val iv = cipher.iv
            if (iv.size != ivBytes) throw IllegalStateException("Unexpected offline encryption IV.")
            val encrypted = runGcm(cipher, plain, 0, read, read + tagBytes)
            data.writeInt(read)
            data.write(iv)
            data.write(encrypted)
            producedPlain += read.toLong()
            counter += 1L
            onChunk(producedPlain)
            // A short read means the input stream ended, so there is no need for another read that
            // would return nothing.
            if (read < plain.size) break
        }
        data.writeInt(0)
        data.flush()
    }

    fun decrypt(input: InputStream, output: OutputStream, key: SecretKey, encryptedBytes: Long, onChunk: (Int) -> Unit = {}) {
        val source = DataInputStream(input)
        val actualMagic = ByteArray(magic.size)
        source.readFully(actualMagic)
        if (!actualMagic.contentEquals(magic) || source.readInt() != chunkBytes) {
            throw IOException("Offline video format is damaged.")
        }
        var counter = 0L
        // Counts bytes consumed, starting after the header, for progress reporting. After one full
        // chunk it is 12+4+12+1,048,576+16 = 1,048,620, which is 52 when encryptedBytes is
        // 2,000,000.
        var readEncrypted = headerBytes
        while (true) {
            // readInt throws EOFException if the stream ends before the terminator, so truncated
            // input fails instead of ending silently.
            val plainLength = source.readInt()
            readEncrypted += 4L
            if (plainLength == 0) break
            if (plainLength !in 1..chunkBytes) throw IOException("Offline video chunk is damaged.")
            val iv = ByteArray(ivBytes)
            source.readFully(iv)
            val encrypted = ByteArray(plainLength + tagBytes)
            source.readFully(encrypted)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            cipher.updateAAD(ByteBuffer.allocate(Long.SIZE_BYTES).putLong(counter).array())
            output.write(runGcm(cipher, encrypted, 0, encrypted.size, plainLength))
            readEncrypted += (ivBytes + encrypted.size).toLong()
            counter += 1L
            if (encryptedBytes > 0) {
                // Progress is capped at 99 so that 100 is reported only after the terminator and
                // the trailing-data check pass.
                onChunk(((readEncrypted * 100L) / encryptedBytes).toInt().coerceIn(0, 99))
            }
        }
        if (source.read() != -1) throw IOException("Offline video has trailing data.")
        output.flush()
        onChunk(100)
    }

    /**
     * Reopens a partial file and keeps only complete, authenticated full-size chunks. It positions
     * the file so that append continues with the next chunk index, and length tells the caller how
     * many plaintext bytes are already stored.
     */
    class ResumeWriter(file: File, private val key: SecretKey) : AutoCloseable {
        private val file = RandomAccessFile(file, "rw")
        private var chunks = 0L
        var length = 0L
            private set

        init {
            try {
                scan()
            } catch (error: Exception) {
                this.file.close()
                throw error
            }
        }

        private fun scan() {
            // An empty file is given a fresh header, so the checks below apply to both new files
            // and existing ones.
            if (file.length() == 0L) {
                file.write(magic)
                file.writeInt(chunkBytes)
            }
            file.seek(0)
            val actualMagic = ByteArray(magic.size)
            file.readFully(actualMagic)
            if (!actualMagic.contentEquals(magic) || file.readInt() != chunkBytes) {
                throw IOException("Saved download is damaged.")
            }

            var safeEnd = headerBytes
            while (safeEnd + 4 <= file.length()) {
                file.seek(safeEnd)
                val plainLength = file.readInt()
                // Only full-size chunks that lie entirely within the file are kept. A short final
                // chunk, a terminator or a torn write ends the walk and is cut off below. A chunk
                // that fails authentication throws instead, and init then closes the file.
                if (plainLength != chunkBytes || safeEnd + 4 + ivBytes + plainLength + tagBytes > file.length()) break
                val iv = ByteArray(ivBytes)
                file.readFully(iv)
                val encrypted = ByteArray(plainLength + tagBytes)
                file.readFully(encrypted)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
                cipher.updateAAD(ByteBuffer.allocate(Long.SIZE_BYTES).putLong(chunks).array())
                cipher.doFinal(encrypted)
                length += plainLength.toLong()
                chunks += 1L
                safeEnd = file.filePointer
            }
            // Truncates to the last verified chunk. For example, three good chunks leave length at
            // 3,145,728 and the file pointer at the next chunk's length field.
            file.setLength(safeEnd)
            file.seek(safeEnd)
        }

        fun append(bytes: ByteArray, count: Int) {
            // Anything shorter than chunkBytes would be dropped by a later scan, so a short chunk
            // belongs only just before finish.
            require(count in 1..chunkBytes)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            cipher.updateAAD(ByteBuffer.allocate(Long.SIZE_BYTES).putLong(chunks).array())
            val encrypted = cipher.doFinal(bytes, 0, count)
            file.writeInt(count)
            file.write(cipher.iv)
            file.write(encrypted)
            // Syncing after each chunk makes the data on disk match chunks and length if the
            // process stops, which is what scan depends on when resuming.
            file.fd.sync()
            chunks += 1L
            length += count.toLong()
        }

        /**
         * The zero terminator ends the format, and both decrypt and SeekableReader require it.
         */
        fun finish() { file.writeInt(0); file.fd.sync() }
        override fun close() = file.close()
    }

    /**
     * Builds a chunk index from the length fields without decrypting anything. readAt then
     * decrypts only the chunk it needs and keeps the most recent one in memory.
     */
    class SeekableReader(file: File, private val key: SecretKey) : AutoCloseable {
        private data class Chunk(val plainOffset: Long, val length: Int, val encryptedOffset: Long)
        private val file = RandomAccessFile(file, "r")
        private var chunks: List<Chunk> = emptyList()
        private var cachedIndex = -1
        private var cachedPlain = byteArrayOf()
        var length = 0L
            private set

        init {
            try {
                scan()
            } catch (error: Exception) {
                this.file.close()
                throw error
            }
        }

        private fun scan() {
            val actualMagic = ByteArray(magic.size)
            file.readFully(actualMagic)
            if (!actualMagic.contentEquals(magic) || file.readInt() != chunkBytes) {
                throw IOException("Offline video format is damaged.")
            }
            val found = mutableListOf<Chunk>()
            var position = headerBytes
            var plainOffset = 0L
            while (true) {
                // Room must remain for at least a 4-byte length field. Otherwise the file ended
                // before its terminator.
                if (position > file.length() - 4) throw IOException("Offline video is incomplete.")
                file.seek(position)
                val plainLength = file.readInt()
                if (plainLength == 0) break
                // A chunk length outside 1..chunkBytes means the file was written wrongly.
                if (plainLength !in 1..chunkBytes) {
                    throw IOException("This download was saved incorrectly. Delete it and download it again.")
                }
                val next = position + 4L + ivBytes + plainLength + tagBytes
                // Requiring four bytes after the chunk guarantees room for the next length field
                // or the terminator.
                if (next > file.length() - 4) throw IOException("Offline video is incomplete.")
                // encryptedOffset points past the length field to the IV.
                found.add(Chunk(plainOffset, plainLength, position + 4))
                plainOffset += plainLength.toLong()
                position = next
            }
            // The terminator must be the file's last four bytes.
            if (position + 4 != file.length()) throw IOException("Offline video has trailing data.")
            chunks = found
            length = plainOffset
        }

        @Synchronized
        fun readAt(position: Long, target: ByteArray, offset: Int, count: Int): Int {
            require(position >= 0 && offset >= 0 && count >= 0 && offset <= target.size - count)
            if (count == 0) return 0
            if (position >= length) return -1
            var remaining = minOf(count.toLong(), length - position).toInt()
            var written = 0
            var sourcePosition = position
            while (remaining > 0) {
                // Division assumes that every chunk except the last is full-size. For position
                // 2,500,000 this gives index 2 and an offset of 402,848 into that chunk, and the
                // check below rejects a file where this assumption does not hold.
                val index = (sourcePosition / chunkBytes).toInt()
                val chunk = chunks.getOrNull(index) ?: throw IOException("Offline video index is damaged.")
                if (sourcePosition < chunk.plainOffset || sourcePosition >= chunk.plainOffset + chunk.length) {
                    throw IOException("Offline video index is damaged.")
                }
                // Sequential reads within one chunk reuse the decrypted bytes, so each chunk is
                // authenticated once per visit rather than once per call.
                if (cachedIndex != index) {
                    file.seek(chunk.encryptedOffset)
                    val iv = ByteArray(ivBytes)
                    file.readFully(iv)
                    val encrypted = ByteArray(chunk.length + tagBytes)
                    file.readFully(encrypted)
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
                    cipher.updateAAD(ByteBuffer.allocate(Long.SIZE_BYTES).putLong(index.toLong()).array())
                    cachedPlain = runGcm(cipher, encrypted, 0, encrypted.size, chunk.length)
                    cachedIndex = index
                }
                val inChunk = (sourcePosition - chunk.plainOffset).toInt()
                val amount = minOf(remaining, chunk.length - inChunk)
                System.arraycopy(cachedPlain, inChunk, target, offset + written, amount)
                written += amount
                remaining -= amount
                sourcePosition += amount.toLong()
            }
            return written
        }

        /**
         * Synchronised because readAt shares the file pointer and the cache, so close must not run
         * in the middle of a read.
         */
        @Synchronized
        override fun close() { cachedPlain = byteArrayOf(); file.close() }
    }
}
