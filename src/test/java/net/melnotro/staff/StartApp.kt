package net.melnotro.staff

import android.widget.Button
import android.widget.EditText
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The README's start, left out of the test run: the stand-in staff server with one account, and
 * the app's launcher started in Robolectric against it on 127.0.0.1; prints each screen it opens.
 */
class StartApp : StaffServerTest() {

    @Test
    fun start() {
        println("Stand-in staff server at $base, account $LOGIN_ID / $PASSWORD")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = nextStarted(splash)
        println("SplashActivity opened ${next.component!!.shortClassName.removePrefix(".")}")
        if (next.component!!.className != StaffLoginActivity::class.java.name) return
        val login = Robolectric.buildActivity(StaffLoginActivity::class.java, next).setup().get()
        login.findViewById<EditText>(R.id.etLoginId).setText(LOGIN_ID)
        login.findViewById<EditText>(R.id.etPassword).setText(PASSWORD)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        println("Logging in opened ${nextStarted(login).component!!.shortClassName.removePrefix(".")}")
    }
}
