/*
 * Exercises the launcher, the login screen and logout against the server from StaffServerTest. The
 * start helper launches SplashActivity and reports which screen it opens, which reveals whether a
 * session is stored. loginScreen checks that the server field is prefilled with the saved address,
 * then fills in and submits the form.
 */
package net.melnotro.staff

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class LoginTest : StaffServerTest() {

    /** Starts the launcher and returns the class name of the screen it opens. */
    private fun start(): String {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        return nextStarted(splash).component!!.className
    }

    private fun loginScreen(server: String, loginId: String, password: String): StaffLoginActivity {
        val screen = Robolectric.buildActivity(StaffLoginActivity::class.java).setup().get()
        // StaffServerTest saved base before each test, so the field must start with it.
        assertEquals(base, screen.findViewById<EditText>(R.id.etServer).text.toString())
        screen.findViewById<EditText>(R.id.etServer).setText(server)
        screen.findViewById<EditText>(R.id.etLoginId).setText(loginId)
        screen.findViewById<EditText>(R.id.etPassword).setText(password)
        screen.findViewById<Button>(R.id.btnLogin).performClick()
        return screen
    }

    @Test
    fun loginOpensHomeAndKeepsTheSession() {
        // Without a session the launcher opens login. After logging in it opens home, which shows
        // the cookie was kept.
        assertEquals(StaffLoginActivity::class.java.name, start())
        val screen = loginScreen(base, LOGIN_ID, PASSWORD)
        assertEquals(StaffHomeActivity::class.java.name, nextStarted(screen).component!!.className)
        assertTrue(screen.isFinishing)
        assertEquals(StaffHomeActivity::class.java.name, start())
    }

    @Test
    fun failedLoginShowsTheReason() {
        val wrong = loginScreen(base, LOGIN_ID, "wrong")
        // A wrong password shows the server's message, and the login screen stays open.
        waitFor("the server's message") { ShadowToast.getTextOfLatestToast() == "아이디 또는 비밀번호가 올바르지 않습니다." }
        assertFalse(wrong.isFinishing)

        // The address is typed with a trailing slash, which is saved without it. A 404 here leaves
        // no session stored.
        loginScreen("$base/nothing/", LOGIN_ID, PASSWORD)
        waitFor("the 404 text") { ShadowToast.getTextOfLatestToast()?.startsWith("404: 이 주소에 로그인 API가 없습니다.") == true }
        assertEquals("$base/nothing", StaffServerUrl.base(app))
        assertFalse(ApiSession.hasSession(app))
    }

    @Test
    fun logoutOpensLoginAndForgetsTheSession() {
        login()
        val home = Robolectric.buildActivity(StaffHomeActivity::class.java).setup().get()
        home.findViewById<Button>(R.id.btnLogout).performClick()
        assertEquals(StaffLoginActivity::class.java.name, nextStarted(home).component!!.className)
        // After logout the launcher opens login again, so the stored session is gone.
        assertEquals(StaffLoginActivity::class.java.name, start())
    }
}
