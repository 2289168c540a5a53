/*
 * Logs staff in and out against a server origin by POSTing JSON to candidate endpoints in order,
 * using the first that does not answer 404. After a successful login, Set-Cookie headers are
 * copied into the WebView CookieManager and ApiSession then imports them from there.
 * validateSession later asks ApiSession for the driver profile. login reports failures as a
 * Result, while logout discards them.
 */
package net.melnotro.staff

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** POST /delivery/staff-login 등 */
object StaffAuth {

    /**
     * The connection is kept so applySetCookies can read its response headers after the body has
     * been consumed.
     */
    private data class HttpResult(
        val code: Int,
        val body: String,
        val conn: HttpURLConnection,
    )

    private val loginPaths =
        listOf(
            "/delivery/staff-login",
            "/api/qieting/staff/login",
            "/api/staff/login",
        )

    private val logoutPaths =
        listOf(
            "/delivery/staff-logout",
            "/api/qieting/staff/logout",
            "/api/staff/logout",
        )

    /**
     * The body is read from inputStream on 2xx and from errorStream otherwise, and a null
     * errorStream yields an empty string. Connection failures throw to the caller.
     */
    private fun postJson(origin: String, path: String, jsonBody: String): HttpResult {
        val url = URL("$origin$path")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
        }
        conn.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        return HttpResult(code, text, conn)
    }

    /**
     * Walks headers by index until a null key past index 0. Each non-blank Set-Cookie value is
     * stored for the origin, and flush persists the result.
     */
    private fun applySetCookies(origin: String, conn: HttpURLConnection) {
        val cm = CookieManager.getInstance()
        var i = 0
        while (true) {
            // The JVM puts the status line at position 0 with a null key; Android puts a header there.
            val key = conn.getHeaderFieldKey(i) ?: if (i == 0) "" else break
            if (key.equals("Set-Cookie", ignoreCase = true)) {
                val v = conn.getHeaderField(i)
                if (!v.isNullOrBlank()) {
                    cm.setCookie(origin, v)
                }
            }
            i++
        }
        cm.flush()
    }

    /**
     * Prefers "message", then "error", then the fallback. Blank or non-JSON text returns the
     * fallback.
     */
    private fun jsonErrorMessage(text: String, fallback: String): String {
        if (text.isBlank()) return fallback
        return try {
            val o = JSONObject(text)
            o.optString("message", "").ifBlank { o.optString("error", "") }.ifBlank { fallback }
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * The paths list must be non-empty. For example, if the first path gives 404 and the second
     * gives 500, that 500 result is returned. A 404 comes back only when every path gave 404.
     */
    private fun postFirstNon404(origin: String, paths: List<String>, jsonBody: String): HttpResult {
        var last = postJson(origin, paths[0], jsonBody)
        for (i in 1 until paths.size) {
            if (last.code != 404) break
            last.conn.disconnect()
            last = postJson(origin, paths[i], jsonBody)
        }
        return last
    }

    /**
     * Every exception, including network errors, becomes Result.failure. An all-404 outcome and
     * any other non-2xx status are turned into failures with a readable message.
     */
    fun login(context: Context, origin: String, staffLoginId: String, password: String): Result<Unit> =
        runCatching {
            val body =
                JSONObject().apply {
                    put("staff_login_id", staffLoginId)
                    put("password", password)
                }.toString()
            val last = postFirstNon404(origin, loginPaths, body)
            if (last.code == 404) {
                throw IllegalStateException(
                    buildString {
                        append("404: 이 주소에 로그인 API가 없습니다.\n")
                        append(origin)
                        append(loginPaths.joinToString())
                        append("\n")
                        if (origin.startsWith("http://") && origin.contains(":3000")) {
                            append("운영 서버는 https://staff-server.example 을 사용하세요.")
                        }
                    },
                )
            }
            // For example, a 401 with a JSON "message" reports that message. Otherwise the
            // fallback built from the status code is used.
            if (last.code !in 200..299) {
                throw IllegalStateException(
                    jsonErrorMessage(
                        last.body,
                        buildString {
                            append(last.code)
                            append(")")
                        },
                    ),
                )
            }
            // Cookies are applied only on a 2xx response, before ApiSession reads them.
            applySetCookies(origin, last.conn)
            ApiSession.importCookieFromCookieManager(context, origin)
        }

    /**
     * Errors are ignored, and cookies from the final response are applied whatever its status
     * code.
     */
    fun logout(origin: String) {
        runCatching {
            val last = postFirstNon404(origin, logoutPaths, "{}")
            applySetCookies(origin, last.conn)
        }
    }

    /** 저장된 세션이 유효한지 확인 (delivery 기사 API). 홈/로그인 분기용 */
    fun validateSession(context: Context, origin: String): Boolean {
        // Without a stored session it returns false with no network call. A missing "ok" counts as
        // true, but a "driver" object is required, and any exception yields false.
        if (!ApiSession.hasSession(context)) return false
        return runCatching {
            val o = ApiSession.getJson(context, "$origin/delivery/staff-api/me")
            o.optBoolean("ok", true) && o.optJSONObject("driver") != null
        }.getOrDefault(false)
    }
}
