/*
 * Checks ApiSession against the server that StaffServerTest starts. One test shows a 401 becomes
 * SessionExpiredException both before any login and after the server has ended the session. The
 * other sends a multipart post with text fields and a file, then reads the message and the stored
 * file back.
 */
package net.melnotro.staff

import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiSessionTest : StaffServerTest() {

    @Test
    fun staffApiWithoutValidSessionThrowsSessionExpired() {
        // No login has happened yet, so no cookie is sent and the server answers 401.
        assertThrows(SessionExpiredException::class.java) { ApiSession.getJson(app, "$base/delivery/staff-api/me") }
        login()
        expireSession()
        assertThrows(SessionExpiredException::class.java) {
            ApiSession.postMultipart(app, "$base/delivery/staff-api/chat", emptyMap(), mapOf("body" to "x"))
        }
    }

    @Test
    fun postMultipartDeliversFieldsAndFile() {
        login()
        // 300 patterned bytes followed by "\r\n--", which looks like the start of a boundary line,
        // so the upload must still arrive byte for byte.
        val bytes = ByteArray(300) { (it * 7).toByte() } + "\r\n--".toByteArray()
        val answer = ApiSession.postMultipart(
            app,
            "$base/delivery/staff-api/chat",
            mapOf("file" to ApiSession.UploadFile("report.pdf", "application/pdf", bytes)),
            mapOf("sender_type" to "admin", "body" to "운행 일지"),
        )
        assertTrue(answer.toString(), answer.getBoolean("ok"))

        val m = ApiSession.getJson(app, "$base/delivery/staff-api/chat").getJSONArray("messages").getJSONObject(0)
        assertEquals("admin", m.getString("sender_type"))
        assertEquals("운행 일지", m.getString("body"))
        assertEquals("file", m.getString("attachment_kind"))
        val path = m.getString("attachment_path")
        assertTrue(path, path.endsWith("report.pdf"))
        // The stored file is read from base plus the returned path and must equal the uploaded
        // bytes exactly.
        assertArrayEquals(bytes, URL(base + path).readBytes())
    }
}
