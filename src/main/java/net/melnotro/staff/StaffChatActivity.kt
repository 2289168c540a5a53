/*
 * Shows the chat with the admin in a RecyclerView and reloads it from the server on every
 * onResume. The fetch runs on a plain background thread, and every UI change is posted back with
 * runOnUiThread. A reply with ok false, or any exception, becomes a toast, and a 401 sends the
 * user to login through SessionNav. A successful list replaces the adapter's contents.
 */
package net.melnotro.staff

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** 관리자와의 채팅 내역. 화면에 돌아올 때마다 새로 불러옵니다. */
class StaffChatActivity : AppCompatActivity() {

    /**
     * Created once with an empty list and kept across resumes, so each reload swaps its rows
     * through replaceAll instead of building a new adapter.
     */
    private val adapter = ChatAdapter(mutableListOf())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staff_chat)
        val rv = findViewById<RecyclerView>(R.id.rvChat)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        thread {
            try {
                val json = ApiSession.getJson(this, StaffServerUrl.base(this) + "/delivery/staff-api/chat")
                // A missing "ok" counts as failure. A blank or absent message falls back to the
                // default text.
                if (!json.optBoolean("ok", false)) {
                    val msg = json.optString("message", "").ifBlank { "채팅을 불러오지 못했습니다." }
                    runOnUiThread { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }
                    return@thread
                }
                // A missing array shows an empty chat rather than an error.
                val arr = json.optJSONArray("messages") ?: JSONArray()
                // Absent text fields become "", while the three nullable fields go through
                // textOrNull so a JSON null stays null.
                val out = (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    ChatMessage(
                        senderType = o.optString("sender_type", ""),
                        body = o.optString("body", ""),
                        createdAt = o.optString("created_at", ""),
                        readAt = o.textOrNull("read_at"),
                        attachmentKind = o.textOrNull("attachment_kind"),
                        attachmentPath = o.textOrNull("attachment_path"),
                    )
                }
                runOnUiThread { adapter.replaceAll(out) }
            } catch (e: SessionExpiredException) {
                // This catch must come before the general Exception catch, or an expired session
                // would only be shown as an "오류" toast.
                runOnUiThread { SessionNav.relaunchToLogin(this, e) }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, "오류: ${e.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /** JSON null 은 "null" 문자열이 아니라 null 로 읽습니다. */
    private fun JSONObject.textOrNull(key: String): String? = if (isNull(key)) null else optString(key)
}
