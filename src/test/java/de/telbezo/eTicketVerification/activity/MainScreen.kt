package de.telbezo.eTicketVerification.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.appbar.MaterialToolbar
import de.telbezo.eTicketVerification.R
import de.telbezo.eTicketVerification.database.ServedData
import de.telbezo.eTicketVerification.util.PermissionsHelper
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the real MainActivity under Robolectric, as the launcher starts it, and reads its screen.
 * Multicast goes to loopback (DHCP info 127.0.0.1/8). Exceptions left uncaught on any thread are
 * collected in [uncaught] instead of reaching the app's handler, which would end the process.
 */
class MainScreen {
    val uncaught = mutableListOf<Throwable>()
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    init {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { ipAddress = 0x0100007f; netmask = 0x000000ff })
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(uncaught) { uncaught.add(e) } }
        controller.start().resume().visible()
        idle()
    }

    /** Ends the activity and closes the app's database singletons, which outlive the test's app. */
    fun close() {
        controller.pause().stop().destroy()
        idle()
        ServedData.closeDatabases()
    }

    fun idle() {
        repeat(3) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
    }

    val toolbar: MaterialToolbar? get() = activity.findViewById(R.id.topAppBar)

    /**
     * Hands the bytes back to the app as the camera scanner's result, through ScannerLauncher. The
     * scanner's screen covers the main screen meanwhile, which stops and then restarts.
     */
    fun scan(bytes: ByteArray) {
        shadowOf(activity.application).grantPermissions(*PermissionsHelper.REQUIRED_PERMISSIONS)
        activity.findViewById<View>(R.id.fab).performClick()
        idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertTrue("camera scanner not started", request != null)
        shadowOf(activity).clearNextStartedActivities() // the scanner's start is answered, so describe() doesn't name it
        controller.pause().stop()
        idle()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("RESULT_DATA", bytes))
        controller.restart().start().resume()
        idle()
    }

    /** Opens the menu item as a user who allowed the app's permissions. */
    fun openMenu(id: Int) {
        shadowOf(activity.application).grantPermissions(*PermissionsHelper.REQUIRED_PERMISSIONS)
        toolbar!!.menu.performIdentifierAction(id, 0)
        idle()
    }

    /** The visible texts and buttons, top to bottom. */
    fun texts(view: View = activity.window.decorView): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = when {
            view is Button -> listOf("[${view.text}]")
            view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
            else -> emptyList()
        }
        return own + if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
    }

    fun describe(): String = buildString {
        appendLine("Title: ${toolbar?.title ?: activity.title}")
        toolbar?.menu?.let { menu ->
            appendLine("Menu: " + (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.joinToString(", ") { it.title.toString() })
        }
        texts().forEach { appendLine("  $it") }
        // Robolectric draws no web page and no other activity, so name them.
        activity.findViewById<WebView>(R.id.webview)?.takeIf { it.isShown }?.let { appendLine("WebView: ${it.url}") }
        shadowOf(activity).peekNextStartedActivity()?.component?.let { appendLine("Started: ${it.className}") }
    }

    fun writePng(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
