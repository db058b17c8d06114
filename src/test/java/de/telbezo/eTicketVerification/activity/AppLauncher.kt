package de.telbezo.eTicketVerification.activity

import de.telbezo.eTicketVerification.scanner.barcode.SampleBarcodes
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild

/**
 * The README's start command: `mvn -B test -Dtest=AppLauncher` starts the app and prints its screen.
 * -Dlaunch.barcode=FILE hands the file's bytes back as a camera scan, -Dlaunch.menu=ID opens a menu
 * item (impressum, privacy, blacklist, scan_history, ...), -Dlaunch.model=T20 starts it as that model.
 * Each run writes target/screen.png and a sample VDV-KA barcode, valid from yesterday on, to target/sample-vdvka.bin.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    @Test
    fun start() {
        File("target/sample-vdvka.bin").writeBytes(
            SampleBarcodes.vdvKa(110001, SampleBarcodes.daysFromNow(-1), SampleBarcodes.daysFromNow(30)))
        System.getProperty("launch.model")?.let { ShadowBuild.setModel(it) }
        val screen = MainScreen()
        System.getProperty("launch.barcode")?.let { screen.scan(File(it).readBytes()) }
        System.getProperty("launch.menu")?.let {
            screen.openMenu(screen.activity.resources.getIdentifier(it, "id", screen.activity.packageName))
        }
        println(screen.describe())
        screen.writePng(File("target/screen.png"))
        println("Screen written to target/screen.png")
        screen.uncaught.forEach { it.printStackTrace() }
    }
}
