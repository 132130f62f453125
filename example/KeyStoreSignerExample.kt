// The library's example, run under Robolectric by the README's command.
package app.keystore

import app.keystore.stubs.AndroidKeyStoreStandIn
import java.security.Security
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the application context and Android classes the signer needs when run off a
 * device.
 */
@RunWith(RobolectricTestRunner::class)
class KeyStoreSignerExample {
    @Test
    fun run() {
        // The host's part: on a device the framework installs the AndroidKeyStore provider.
        Security.addProvider(AndroidKeyStoreStandIn())
        // Alias, subject and text come from JVM system properties, so each is null when the run
        // sets no matching property.
        val signer = KeyStoreSigner(RuntimeEnvironment.getApplication(), System.getProperty("alias"))
        println(signer.createCsr(System.getProperty("subject")))
        println(signer.sign2(System.getProperty("text")))
    }
}
