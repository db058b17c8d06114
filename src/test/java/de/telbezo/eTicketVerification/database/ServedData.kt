package de.telbezo.eTicketVerification.database

import androidx.lifecycle.viewModelScope
import de.telbezo.eTicketVerification.viewmodel.MainViewModel
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Job
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper
import replacementserver.ReplacementServer

/**
 * Starts the replacement server over a fresh data folder and points the app's HTTPS requests at it
 * by the proxy settings. The trust store holding its certificate is set for the whole test JVM by
 * the build (pom.xml, surefire), since a client the app keeps, such as OrgDataDownloadHandler's,
 * fixes its trust at its first use, whichever test that is. Afterwards it closes the app's database
 * singletons, whose files belong to this test's app.
 */
class ServedData : ExternalResource() {
    val folder: File = Files.createTempDirectory("served").toFile()
    lateinit var server: ReplacementServer
    /** The port the whole test run points HTTPS at (pom.xml): nothing listens there. */
    private val closedPort = System.getProperty("https.proxyPort")

    override fun before() {
        server = ReplacementServer(folder, keyStore, 0)
        System.setProperty("https.proxyPort", server.port.toString())
    }

    override fun after() {
        server.close()
        System.setProperty("https.proxyPort", closedPort)
        closeDatabases()
        folder.deleteRecursively()
    }

    fun serve(path: String, content: ByteArray) = File(folder, path).run {
        parentFile!!.mkdirs()
        writeBytes(content)
    }

    companion object {
        /** Closes the app's database singletons, which outlive the test's app. */
        fun closeDatabases() {
            for (db in listOf(BlacklistDatabase::class.java, LocksDatabase::class.java, TicketDatabase::class.java)) {
                val instance = db.getDeclaredField("instance").apply { isAccessible = true }
                (instance.get(null) as androidx.room.RoomDatabase?)?.close()
                instance.set(null, null)
            }
        }

        val keyStore = File(requireNotNull(System.getProperty("javax.net.ssl.trustStore")) { "the build sets the trust store" })

        /** Runs the main looper until the condition holds. */
        fun waitFor(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 20_000
            while (!condition()) {
                assertTrue("timed out", System.currentTimeMillis() < end)
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
        }

        /** Waits until every download the view model started has ended. */
        fun waitForDownloads(viewModel: MainViewModel) =
            waitFor { viewModel.viewModelScope.coroutineContext[Job]!!.children.none { it.isActive } }
    }
}
