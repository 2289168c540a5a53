/*
 * Keeps one staff session cookie string in private SharedPreferences and attaches it to staff API
 * calls made through this object. importCookieFromCookieManager copies the WebView CookieManager's
 * cookie for an origin into storage. getJson and postMultipart both go through send, which adds
 * the Cookie header when one is stored, turns a 401 into SessionExpiredException and parses the
 * body of any other status as JSON. clear drops the stored cookie, after which hasSession is false
 * and requests go out without a Cookie header.
 */
package net.melnotro.staff

import android.content.Context
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/** 직원 서버 세션 쿠키를 보관하고, 쿠키를 실어 직원 API 를 호출합니다. */
object ApiSession {

    /**
     * One file part: fileName becomes the filename attribute, mimeType becomes the part's
     * Content-Type, and bytes are written unchanged.
     */
    data class UploadFile(val fileName: String, val mimeType: String, val bytes: ByteArray)

    private const val PREFS = "api_session"
    private const val KEY_COOKIE = "cookie"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 로그인 응답으로 CookieManager 에 들어온 쿠키를 세션으로 저장합니다. */
    fun importCookieFromCookieManager(context: Context, origin: String) {
        // getCookie returns null when the origin has no cookie, and putString with null acts like
        // remove, so hasSession then reads false.
        prefs(context).edit().putString(KEY_COOKIE, CookieManager.getInstance().getCookie(origin)).apply()
    }

    /**
     * An empty or whitespace-only stored value counts as no session.
     */
    fun hasSession(context: Context): Boolean = sessionCookieHeader(context).isNotBlank()

    /**
     * A missing key reads as "", never null, so callers can test it with isNotBlank.
     */
    fun sessionCookieHeader(context: Context): String = prefs(context).getString(KEY_COOKIE, null) ?: ""

    /** 로그아웃: 저장된 세션을 잊습니다. */
    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_COOKIE).apply()
    }

    fun getJson(context: Context, url: String): JSONObject = send(context, url, null, null)

    fun postMultipart(
        context: Context,
        url: String,
        files: Map<String, UploadFile>,
        fields: Map<String, String>,
    ): JSONObject {
        // A new boundary per request: "----staff" plus the UUID's 32 hex digits with the dashes
        // removed, so it is unlikely to appear inside file bytes.
        val boundary = "----staff" + UUID.randomUUID().toString().replace("-", "")
        val body = ByteArrayOutputStream()
        // Writes one part as the delimiter line, Content-Disposition with the name plus any extra
        // attributes, an optional Content-Type, a blank line, the raw data, and a CRLF that ends
        // the data.
        fun part(name: String, extra: String, type: String?, data: ByteArray) {
            body.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"$extra\r\n".toByteArray())
            if (type != null) body.write("Content-Type: $type\r\n".toByteArray())
            body.write("\r\n".toByteArray())
            body.write(data)
            body.write("\r\n".toByteArray())
        }
        // Text fields are written before files, UTF-8 encoded and without a Content-Type, each in
        // its map's iteration order.
        fields.forEach { (name, value) -> part(name, "", null, value.toByteArray(Charsets.UTF_8)) }
        files.forEach { (name, f) -> part(name, "; filename=\"${f.fileName}\"", f.mimeType, f.bytes) }
        // The closing delimiter ends with "--". With both maps empty, the body is only this line.
        body.write("--$boundary--\r\n".toByteArray())
        return send(context, url, "multipart/form-data; boundary=$boundary", body.toByteArray())
    }

    /** 쿠키를 실어 보내고 본문을 JSON 으로 돌려줍니다(2xx 가 아니어도). 401 은 세션 만료입니다. */
    private fun send(context: Context, url: String, contentType: String?, body: ByteArray?): JSONObject {
        // Each call opens its own connection, with a 15 s connect timeout and a 30 s read timeout.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            setRequestProperty("Accept", "application/json")
        }
        try {
            val cookie = sessionCookieHeader(context)
            if (cookie.isNotBlank()) conn.setRequestProperty("Cookie", cookie)
            // A null body leaves the default GET. A non-null body switches to POST and sets
            // Content-Type before the body is written, because headers cannot change once output
            // starts.
            if (body != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", contentType)
                conn.outputStream.use { it.write(body) }
            }
            val code = conn.responseCode
            // A 401 is thrown before any body is read, so callers never get JSON for it.
            if (code == 401) throw SessionExpiredException()
            // errorStream can be null for a non-2xx reply without a body. Parsing the resulting ""
            // makes JSONObject throw JSONException instead of returning an empty object.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            return JSONObject(stream?.bufferedReader(Charsets.UTF_8)?.readText() ?: "")
        } finally {
            // Runs on return and on every exception, including the 401 throw.
            conn.disconnect()
        }
    }
}
