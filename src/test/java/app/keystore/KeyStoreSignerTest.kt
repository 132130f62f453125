/*
 * Checks KeyStoreSigner against the in-memory keystore provider installed before each test. It
 * covers four behaviours: one alias keeps one key pair across signers; a PEM CSR carries the
 * subject, the alias's public key, a valid self-signature and a critical non-CA basic-constraints
 * request; a null subject falls back to subjectDn; and signatures verify until the entry is
 * deleted. Each test uses its own alias because entries stay in the provider's shared static map
 * for the whole process.
 */
package app.keystore

import android.util.Base64
import app.keystore.stubs.AndroidKeyStoreStandIn
import java.io.StringReader
import java.nio.charset.StandardCharsets
import java.security.PrivateKey
import java.security.Security
import java.security.Signature
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.util.io.pem.PemReader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyStoreSignerTest {
    @Before
    fun installKeyStore() {
        // Runs before every test; Security.addProvider returns -1 and leaves the installed
        // provider in place when one of the same name is already there, so repeated calls add
        // nothing.
        Security.addProvider(AndroidKeyStoreStandIn())
    }

    private fun signer(alias: String) = KeyStoreSigner(RuntimeEnvironment.getApplication(), alias)

    /**
     * Reads only the first PEM block and parses its DER content as a PKCS#10 request; any text
     * after that block is ignored.
     */
    private fun parseCsr(pem: String) = PKCS10CertificationRequest(PemReader(StringReader(pem)).readPemObject().content)

    @Test
    fun newAliasGetsOneKeyPairThatIsKept() {
        val first = signer("pair")
        val publicKey = first.getKeyStore().getCertificate("pair").publicKey
        // A second signer on the same alias must reuse the stored pair rather than generate a new
        // one, so the two public keys compare equal.
        assertEquals(publicKey, signer("pair").getKeyStore().getCertificate("pair").publicKey)
    }

    @Test
    fun csrIsSignedForSubjectAndAsksForCriticalNonCaConstraint() {
        val signer = signer("csr")
        val csr = parseCsr(signer.createCsr("CN=Reader, O=exampleorg, C=IR"))
        assertEquals(X500Name("CN=Reader, O=exampleorg, C=IR"), csr.subject)
        assertArrayEquals(signer.getKeyStore().getCertificate("csr").publicKey.encoded, csr.subjectPublicKeyInfo.encoded)
        // Verifies the request's signature with the public key it carries, which shows it was
        // signed by the alias's private key.
        assertTrue(csr.isSignatureValid(JcaContentVerifierProviderBuilder().build(csr.subjectPublicKeyInfo)))
        val constraints = csr.requestedExtensions.getExtension(Extension.basicConstraints)
        assertTrue(constraints.isCritical)
        assertFalse(BasicConstraints.getInstance(constraints.parsedValue).isCA)
    }

    @Test
    fun csrWithoutSubjectUsesDefaultSubject() {
        val signer = signer("default")
        // With a null subject, the CSR subject must equal whatever subjectDn the signer exposes.
        assertEquals(X500Name(signer.subjectDn), parseCsr(signer.createCsr(null)).subject)
    }

    @Test
    fun signatureVerifiesUntilEntryIsDeleted() {
        val signer = signer("sign")
        val store = signer.getKeyStore()
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(store.getCertificate("sign").publicKey)
        verifier.update("sálam".toByteArray(StandardCharsets.UTF_8))
        // sign2 must return Base64 text of an SHA256withRSA signature over the UTF-8 bytes; the
        // non-ASCII character makes a wrong charset fail verification.
        assertTrue(verifier.verify(Base64.decode(signer.sign2("sálam"), Base64.DEFAULT)))
        // The key is fetched before deletion so signWithKey still receives one; the test expects
        // null from it once the alias is gone.
        val key = store.getKey("sign", null) as PrivateKey
        store.deleteEntry("sign")
        assertNull(signer.signWithKey("sálam", key))
    }
}
