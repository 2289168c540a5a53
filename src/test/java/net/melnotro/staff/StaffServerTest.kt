package net.melnotro.staff

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.widget.Button
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import staffserver.StaffServer

/** Runs each test against the stand-in staff server on 127.0.0.1, with one account. */
@RunWith(RobolectricTestRunner::class)
abstract class StaffServerTest {
    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var server: StaffServer
    protected lateinit var base: String

    @Before
    fun startServer() {
        server = StaffServer(0, mapOf(LOGIN_ID to PASSWORD))
        base = "http://127.0.0.1:${server.port()}"
        StaffServerUrl.save(app, base)
    }

    @After
    fun stopServer() = server.stop()

    protected fun login() = StaffAuth.login(app, base, LOGIN_ID, PASSWORD).getOrThrow()

    /** Ends the stored session on the server, as an expiry would. */
    protected fun expireSession() {
        val conn = URL("$base/delivery/staff-logout").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Cookie", ApiSession.sessionCookieHeader(app))
        conn.responseCode
        conn.disconnect()
    }

    /** Runs the main looper, while the app's threads work, until the condition holds. */
    protected fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what; last toast: " + ShadowToast.getTextOfLatestToast())
    }

    protected fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        waitFor("a started activity") {
            next = shadowOf(activity).nextStartedActivity
            next != null
        }
        return next!!
    }

    /** Opens the screen that the home's button starts, as the app does. */
    protected fun <T : Activity> openFromHome(button: Int, screen: Class<T>): T {
        val home = Robolectric.buildActivity(StaffHomeActivity::class.java).setup().get()
        home.findViewById<Button>(button).performClick()
        return Robolectric.buildActivity(screen, nextStarted(home)).setup().get()
    }

    /** The bytes of a real JPEG picture, as a camera or the gallery gives. */
    protected fun jpeg(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    companion object {
        const val LOGIN_ID = "driver1"
        const val PASSWORD = "secret1"
    }
}
