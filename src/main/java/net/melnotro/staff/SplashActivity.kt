/*
 * Shows the splash layout and then, after a fixed delay, checks the stored staff session on a
 * background thread. Depending on that check it opens either the home screen or the login screen
 * and finishes itself.
 */
package net.melnotro.staff

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import kotlin.concurrent.thread

@Suppress("DEPRECATION")
class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_splash_staff)

        // The session check runs off the main thread because it can make a network call. Removing
        // callbacks in onDestroy cancels only a pending delay, not a running thread, hence the
        // isDestroyed check before navigating.
        handler.postDelayed({
            thread {
                val base = StaffServerUrl.base(this)
                val next =
                    if (StaffAuth.validateSession(this, base)) {
                        StaffHomeActivity::class.java
                    } else {
                        StaffLoginActivity::class.java
                    }
                runOnUiThread {
                    if (isDestroyed) return@runOnUiThread
                    startActivity(Intent(this, next))
                    finish()
                }
            }
        }, SPLASH_MS)
    }

    override fun onDestroy() {
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        private const val SPLASH_MS = 1600L
    }
}
