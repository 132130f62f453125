// A plain stand-in for the device's Android Keystore, for the tests and the example only: entries
// live in this process's memory; members that KeyStoreSigner never reaches throw.
package app.keystore.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore") {
    init {
        put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
    }

    companion object {
        val entries = HashMap<String, KeyStore.PrivateKeyEntry>()

        fun unused(): Nothing = throw UnsupportedOperationException("not used by KeyStoreSigner")
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(keysize: Int, random: SecureRandom?) = unused()

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        // A real RSA pair with a self-signed certificate from the spec's subject, serial and dates.
        override fun generateKeyPair(): KeyPair {
            val generator = KeyPairGenerator.getInstance("RSA")
            // Always 2048 bits, whatever key size the spec sets, unlike the Android Keystore,
            // which generates the size the spec names.
            generator.initialize(2048)
            // The spec's purposes, digests and paddings are ignored here, so nothing limits how
            // the key is used, unlike the Android Keystore, which enforces them.
            val pair = generator.generateKeyPair()
            val holder = JcaX509v3CertificateBuilder(
                spec.certificateSubject, spec.certificateSerialNumber, spec.certificateNotBefore,
                spec.certificateNotAfter, spec.certificateSubject, pair.public
            ).build(JcaContentSignerBuilder("SHA256withRSA").build(pair.private))
            val certificate = JcaX509CertificateConverter().getCertificate(holder)
            entries[spec.keystoreAlias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(certificate))
            return pair
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        /**
         * Returns the plain private key, whose encoding is readable, unlike the Android Keystore's
         * keys, whose material cannot be exported.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.privateKey
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = entries[alias]
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = unused()
        override fun engineGetCreationDate(alias: String): Date = unused()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unused()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unused()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unused()
        override fun engineAliases(): Enumeration<String> = unused()
        override fun engineContainsAlias(alias: String): Boolean = unused()
        override fun engineSize(): Int = unused()
        override fun engineIsKeyEntry(alias: String): Boolean = unused()
        override fun engineIsCertificateEntry(alias: String): Boolean = unused()
        override fun engineGetCertificateAlias(cert: Certificate): String = unused()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unused()
    }
}
