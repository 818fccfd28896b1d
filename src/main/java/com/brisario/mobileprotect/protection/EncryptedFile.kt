/*
 * Wraps one file so that, when the file-encryption setting is on, bytes written through it are
 * encrypted with Tink streaming AEAD and bytes read back are decrypted. The constructor makes sure
 * an Android Keystore master key exists for the given alias, then loads or creates a streaming
 * keyset kept in shared preferences and wrapped by that key, and keeps the resulting
 * StreamingAead. openFileOutput and openFileInput check the setting each time they are called.
 * They return either a plain file stream or a private FileInputStream/FileOutputStream subclass
 * that forwards its calls to Tink's encrypting or decrypting stream.
 */
package com.brisario.mobileprotect.protection

import android.content.Context
import com.brisario.mobileprotect.MobileProtect
import com.brisario.mobileprotect.MobileProtectConfig
import com.brisario.mobileprotect.model.MPEvent
import com.brisario.mobileprotect.model.SdkEvent
import com.google.crypto.tink.RegistryConfiguration
import com.google.crypto.tink.StreamingAead
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import com.google.crypto.tink.integration.android.AndroidKeystore
import com.google.crypto.tink.streamingaead.AesGcmHkdfStreamingKeyManager
import com.google.crypto.tink.streamingaead.StreamingAeadConfig
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import strings.StringDecoder

private val KEYSET_ALIAS: String? = null

private val KEYSET_PREF_NAME: String? = null

class EncryptedFile(private val rawFile: File, masterKeyAlias: String, private val context: Context) {

    // One lock for every instance, so instances built at once under the same alias make one key
    // and one keyset.
    private companion object {
        val slock = Object()
    }
    /**
     * Set once in init and used by both open methods, so every stream from one instance uses the
     * same keyset.
     */
    private val streamingAead: StreamingAead

    init {
        // The key URI is a fixed prefix plus the alias, while AndroidKeystore below takes the bare
        // alias.
        val masterKeyUri = StringDecoder.decode(3788) + masterKeyAlias
        // Registration must come before the keyset is built, so the streaming key type is known
        // when the primitive is requested.
        StreamingAeadConfig.register()

        // Check and create run under one lock, so two instances cannot both see the key missing
        // and both generate it.
        synchronized(slock) {
            if (!AndroidKeystore.hasKey(masterKeyAlias)) {
                AndroidKeystore.generateNewAes256GcmKey(masterKeyAlias)
            }
        }
        // Keys are AES-256-GCM-HKDF with 4 KB ciphertext segments. The keyset is read from shared
        // preferences, or on first use created and stored there, encrypted with the master key.
        val builder = AndroidKeysetManager.Builder()
            .withKeyTemplate(AesGcmHkdfStreamingKeyManager.aes256GcmHkdf4KBTemplate())
            .withSharedPref(context.applicationContext, StringDecoder.decode(3789), StringDecoder.decode(3790))
            .withMasterKeyUri(masterKeyUri)
        // build() may create and store a new keyset, so it is locked too, keeping parallel first
        // calls from each creating one.
        val handle = synchronized(slock) {
            builder.build()
        }

        // Construction throws rather than leaving streamingAead unset.
        if (handle != null) {
            streamingAead = handle.keysetHandle.getPrimitive(RegistryConfiguration.get(), StreamingAead::class.java)
        } else {
            throw Exception(StringDecoder.decode(3792))
        }
    }

    /**
     * Creates a new file only: an existing file makes this throw instead of being truncated. With
     * encryption on, the stream must be closed for Tink to write the final segment, and a file
     * left unclosed cannot be decrypted.
     */
    fun openFileOutput(): FileOutputStream {
        if (rawFile.exists()) {
            throw IOException(StringDecoder.decode(3800) + rawFile.name)
        }
        // The setting is read at each open, so the chosen mode applies to this stream only.
        val individualConfig = MobileProtect._config.individualConfigMap[MobileProtectConfig.FILE_ENCRYPTION]
        return if (individualConfig != null && individualConfig.isEnabled) {
            SdkEvent.logNewEvent(MPEvent.EncryptedFileCreated, context)
            val fileOutputStream = FileOutputStream(rawFile)
            // the file name is bound to the ciphertext as associated data
            val aad = rawFile.name.toByteArray(StandardCharsets.UTF_8)
            val streamingOutputEncryption = streamingAead.newEncryptingStream(fileOutputStream, aad)
            // The wrapper is a FileOutputStream on the same descriptor, so callers get the
            // declared type while writes go to the encrypting stream.
            EncryptedFileOutputStream(fileOutputStream.fd, streamingOutputEncryption)
        } else {
            FileOutputStream(rawFile)
        }
    }

    /**
     * Throws if the file is missing. With encryption on, a different file name or altered
     * ciphertext makes a read fail with an IOException when Tink checks each segment.
     */
    fun openFileInput(): FileInputStream {
        if (rawFile.exists()) {
            val individualConfig = MobileProtect._config.individualConfigMap[MobileProtectConfig.FILE_ENCRYPTION]
            return if (individualConfig != null && individualConfig.isEnabled) {
                val fileInputStream = FileInputStream(rawFile)
                // must match the associated data used when the file was written
                val aad = rawFile.name.toByteArray(StandardCharsets.UTF_8)
                val streamingInputDecryption = streamingAead.newDecryptingStream(fileInputStream, aad)
                EncryptedFileInputStream(fileInputStream.fd, streamingInputDecryption)
            } else {
                FileInputStream(rawFile)
            }
        } else {
            throw IOException(StringDecoder.decode(3796) + rawFile.name)
        }
    }

    /**
     * Callers see a FileInputStream, but reads, skips, availability and mark calls all go to the
     * decrypting stream rather than the inherited descriptor.
     */
    private class EncryptedFileInputStream(
        descriptor: FileDescriptor,
        private val encryptedInputStream: InputStream
    ) : FileInputStream(descriptor) {

        override fun read(): Int {
            return encryptedInputStream.read()
        }

        override fun read(b: ByteArray): Int {
            return encryptedInputStream.read(b)
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            return encryptedInputStream.read(b, off, len)
        }

        override fun skip(n: Long): Long {
            return encryptedInputStream.skip(n)
        }

        override fun available(): Int {
            return encryptedInputStream.available()
        }

        override fun close() {
            return encryptedInputStream.close()
        }

        /**
         * A channel would read the descriptor directly and return ciphertext, so it is refused.
         */
        override fun getChannel(): FileChannel {
            throw UnsupportedOperationException(StringDecoder.decode(6173))
        }

        @Synchronized
        override fun mark(readlimit: Int) {
            encryptedInputStream.mark(readlimit)
        }

        @Synchronized
        override fun reset() {
            encryptedInputStream.reset()
        }

        /**
         * Mark support is whatever the decrypting stream reports, so reset works only if it does.
         */
        override fun markSupported(): Boolean {
            return encryptedInputStream.markSupported()
        }
    }

    private class EncryptedFileOutputStream(
        descriptor: FileDescriptor,
        private val encryptedOutputStream: OutputStream
    ) : FileOutputStream(descriptor) {

        override fun write(b: ByteArray) {
            encryptedOutputStream.write(b)
        }

        override fun write(b: Int) {
            encryptedOutputStream.write(b)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            encryptedOutputStream.write(b, off, len)
        }

        /**
         * Closing the encrypting stream writes the last segment. The inherited close is not
         * called.
         */
        override fun close() {
            encryptedOutputStream.close()
        }

        override fun getChannel(): FileChannel {
            throw UnsupportedOperationException(StringDecoder.decode(6474))
        }

        override fun flush() {
            return encryptedOutputStream.flush()
        }
    }
}
