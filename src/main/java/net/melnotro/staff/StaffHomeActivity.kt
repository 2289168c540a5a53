/*
 * Home screen whose first two buttons open the attendance and chat screens and whose third logs
 * out. Logout runs on a background thread: it calls StaffAuth.logout with the saved server
 * address, forgets the stored cookie, then opens login and finishes home on the UI thread.
 */
package net.melnotro.staff

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

/** 로그인 후 첫 화면: 출퇴근, 채팅, 로그아웃. */
class StaffHomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staff_home)

        findViewById<Button>(R.id.btnAttendance).setOnClickListener {
            startActivity(Intent(this, StaffAttendanceActivity::class.java))
        }
        findViewById<Button>(R.id.btnChat).setOnClickListener {
            startActivity(Intent(this, StaffChatActivity::class.java))
        }
        findViewById<Button>(R.id.btnLogout).setOnClickListener {
            thread {
                StaffAuth.logout(StaffServerUrl.base(this))
                // Runs whatever logout returned, because its result is not read, so the local
                // session is always dropped.
                ApiSession.clear(this)
                runOnUiThread {
                    startActivity(Intent(this, StaffLoginActivity::class.java))
                    finish()
                }
            }
        }
    }
}
