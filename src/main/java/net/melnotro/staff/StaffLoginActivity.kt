/*
 * Login form, prefilled with the saved server address. A tap saves the typed address, reads it
 * back through StaffServerUrl.base so it is trimmed and has no trailing slash, then runs
 * StaffAuth.login on a background thread. Success opens home and finishes this screen, and failure
 * shows the exception's message in a toast.
 */
package net.melnotro.staff

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread

/** 서버 주소, 아이디, 비밀번호로 로그인합니다. */
class StaffLoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staff_login)

        val etServer = findViewById<EditText>(R.id.etServer)
        val etLoginId = findViewById<EditText>(R.id.etLoginId)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val btnLogin = findViewById<Button>(R.id.btnLogin)
        etServer.setText(StaffServerUrl.base(this))

        btnLogin.setOnClickListener {
            // The address is saved before the attempt, so it stays saved even when login fails;
            // for example, "…/nothing/" is kept as "…/nothing".
            StaffServerUrl.save(this, etServer.text.toString())
            val base = StaffServerUrl.base(this)
            // The login id is trimmed, but the password is sent exactly as typed.
            val loginId = etLoginId.text.toString().trim()
            val password = etPassword.text.toString()
            // Disabled while the request runs so repeated taps cannot start a second login. It is
            // re-enabled on the UI thread on both success and failure.
            btnLogin.isEnabled = false
            thread {
                val result = StaffAuth.login(this, base, loginId, password)
                runOnUiThread {
                    btnLogin.isEnabled = true
                    result
                        .onSuccess {
                            startActivity(Intent(this, StaffHomeActivity::class.java))
                            finish()
                        }
                        .onFailure { e ->
                            Toast.makeText(this, e.message ?: "로그인 실패", Toast.LENGTH_LONG).show()
                        }
                }
            }
        }
    }
}
