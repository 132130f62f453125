/*
 * Keeps an RSA signing key pair in the Android Keystore under the given alias, and uses it to
 * produce PEM certificate signing requests and Base64 signatures. Construction runs ensureKeyPair,
 * so a key should exist before createCsr or sign2 is called. Those methods load the keystore again
 * and look the entry up by keyAlias. Signing uses SHA256withRSA, which fits the digests and PKCS#1
 * padding the key is generated with.
 */
package app.keystore

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.StringWriter
import java.nio.charset.StandardCharsets
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.ExtensionsGenerator
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.bouncycastle.util.io.pem.PemObject
import org.bouncycastle.util.io.pem.PemWriter

class KeyStoreSigner(val context: Context, keyAliasStr: String) {
    val provider: String = "AndroidKeyStore"
    /**
     * createCsr falls back to this subject when its caller passes null.
     */
    val subjectDn: String = "CN=1234567890, OU=Agri, O=exampleorg, C=IR"
    val algorithm: String = "RSA"
    val keyAlias: String = keyAliasStr

    init {
        ensureKeyPair()
    }

    /**
     * The generated pair is stored by the provider under keyAlias and the returned pair is
     * discarded, so callers read it back from the keystore. Only SHA-256 or SHA-512 with PKCS#1
     * padding is allowed for this key.
     */
    fun createKeyPair() {
        val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, provider)
        keyPairGenerator.initialize(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            )
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .build()
        )
        keyPairGenerator.generateKeyPair()
    }

    fun ensureKeyPair() {
        var privateKey: PrivateKey? = null
        var publicKey: PublicKey? = null

        var keyStore: KeyStore = KeyStore.getInstance(provider)
        keyStore.load(null)
        // Try a few times to read an existing key pair before generating a new one
        for (i in 1..5) {
            try {
                privateKey = keyStore.getKey(keyAlias, null) as PrivateKey
                publicKey = keyStore.getCertificate(keyAlias).publicKey
                break
            }
            catch (e: Exception) {

            }
        }
        // If no readable pair was found, the code generates one and reads it again. If that read
        // fails, it deletes the entry and generates once more.
        if (privateKey == null || publicKey == null) {
            createKeyPair()
            try {
                privateKey = keyStore.getKey(keyAlias, null) as PrivateKey
                publicKey = keyStore.getCertificate(keyAlias).publicKey
            } catch (e: Exception) {
                // Removing the entry clears an alias that exists but can't be read as a key plus
                // certificate, before the regeneration below.
                keyStore.deleteEntry(keyAlias)
            }

            if (privateKey == null || publicKey == null)
                createKeyPair()
        }
    }

    /**
     * The public key comes from the certificate the Keystore holds for the alias, and the request
     * is signed with the matching private key.
     */
    fun createCsr(subjectDN: String?): String {
        val keyPair: KeyPair = KeyPair(
            getKeyStore().getCertificate(keyAlias)?.publicKey,
            getKeyStore().getKey(keyAlias, null) as PrivateKey
        )
        val signer: ContentSigner = JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)
        val csrBuilder: PKCS10CertificationRequestBuilder = JcaPKCS10CertificationRequestBuilder(X500Name(subjectDN ?: subjectDn), keyPair.public)
        val extensionsGenerator: ExtensionsGenerator = ExtensionsGenerator()
        // The basicConstraints extension is marked critical and asks for an end-entity (non-CA) certificate.
        extensionsGenerator.addExtension(Extension.basicConstraints, true, BasicConstraints(false))
        csrBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionsGenerator.generate())
        // The label sets the BEGIN/END CERTIFICATE REQUEST lines of the PEM text.
        val pemObject: PemObject = PemObject("CERTIFICATE REQUEST", csrBuilder.build(signer).getEncoded())
        val stringWriter: StringWriter = StringWriter()
        val pemWriter: PemWriter = PemWriter(stringWriter)
        pemWriter.writeObject(pemObject)
        pemWriter.flush()
        // Closing the writer also closes the StringWriter, whose buffer stays readable for the
        // return.
        pemWriter.close()
        return stringWriter.toString();
    }

    /**
     * Returns a newly loaded instance on every call, with no caching.
     */
    fun getKeyStore(): KeyStore {
        val keyStore: KeyStore = KeyStore.getInstance(provider);
        keyStore.load(null);
        return keyStore;
    }

    fun sign2(plainText: String): String {
        val keyStore: KeyStore = getKeyStore()
        val privateKey = keyStore.getKey(keyAlias, null) as PrivateKey
        // A null result from signWithKey becomes the text "null" here.
        return signWithKey(plainText, privateKey).toString()
    }

    fun signWithKey(plainText: String, key: PrivateKey): String? {
        val ks: KeyStore = KeyStore.getInstance(provider)
        ks.load(null)
        val entry: KeyStore.Entry? = ks.getEntry(keyAlias, null)
        // A missing alias or a non-private-key entry gives null instead of a signature.
        if (entry !is KeyStore.PrivateKeyEntry) {
            return null
        }
        val s: Signature = Signature.getInstance("SHA256withRSA")
        s.initSign(entry.privateKey)
        s.update(plainText.toByteArray(StandardCharsets.UTF_8))
        val signature: ByteArray = s.sign()
        // DEFAULT wraps lines at 76 characters and ends with a newline, so a 256-byte signature
        // gives 344 characters over five lines.
        return Base64.encodeToString(signature, Base64.DEFAULT)
    }
}
