/*
 * Posts three chat messages through the API, opens the chat from home, and checks each row. It
 * looks at alignment by sender, the read-status label, an image thumbnail versus an underlined
 * file link, and the VIEW intents a tap starts. A second test rebinds a row to an image that
 * cannot load and checks the earlier picture is cleared.
 */
package net.melnotro.staff

import android.content.Intent
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "h1000dp") // tall enough for the three messages to be laid out
class ChatTest : StaffServerTest() {

    /**
     * A "file" part is sent only when a file is given.
     */
    private fun post(sender: String, body: String, file: ApiSession.UploadFile? = null) {
        val files = if (file == null) emptyMap() else mapOf("file" to file)
        ApiSession.postMultipart(app, "$base/delivery/staff-api/chat", files, mapOf("sender_type" to sender, "body" to body))
    }

    @Test
    fun chatShowsSidesReadStatusAndAttachments() {
        login()
        // Rows appear in posting order: driver, admin, driver.
        post("driver", "출발했습니다")
        post("admin", "사진 확인", ApiSession.UploadFile("map.png", "image/png", ByteArray(10)))
        post("driver", "영수증", ApiSession.UploadFile("receipt.pdf", "application/pdf", ByteArray(10)))
        // Stored attachment paths by row, used to check the URLs that taps open.
        val paths = ApiSession.getJson(app, "$base/delivery/staff-api/chat").getJSONArray("messages")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it).optString("attachment_path") } }

        val chat = openFromHome(R.id.btnChat, StaffChatActivity::class.java)
        val rv = chat.findViewById<RecyclerView>(R.id.rvChat)
        waitFor("three messages") { rv.childCount == 3 }
        val rows = (0..2).map { rv.getChildAt(it) as LinearLayout }
        fun text(row: View, id: Int) = row.findViewById<TextView>(id)

        // Driver messages sit at the end and admin messages at the start. The mask keeps only the
        // horizontal gravity bits.
        assertEquals(listOf(Gravity.END, Gravity.START, Gravity.END), rows.map { it.gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK })
        // Only the driver rows, 0 and 2, carry a status, and they read 읽음 and 안읽음 respectively.
        assertEquals("읽음", text(rows[0], R.id.tvReadStatus).text.toString())
        assertEquals(View.GONE, text(rows[1], R.id.tvReadStatus).visibility)
        assertEquals("안읽음", text(rows[2], R.id.tvReadStatus).text.toString())

        // The image/png attachment shows a thumbnail, while the PDF row has none and uses an
        // underlined body instead.
        val thumb = rows[1].findViewById<ImageView>(R.id.ivChatAttach)
        assertEquals(View.VISIBLE, thumb.visibility)
        assertEquals(View.GONE, rows[2].findViewById<ImageView>(R.id.ivChatAttach).visibility)
        thumb.performClick()
        // The URL opened is base plus the server's relative path.
        assertEquals(base + paths[1], shadowOf(chat).nextStartedActivity.dataString)

        val file = text(rows[2], R.id.tvBody)
        assertTrue(file.paintFlags and Paint.UNDERLINE_TEXT_FLAG != 0)
        // A body without an attachment is not underlined.
        assertTrue(text(rows[0], R.id.tvBody).paintFlags and Paint.UNDERLINE_TEXT_FLAG == 0)
        file.performClick()
        val open = shadowOf(chat).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(base + paths[2], open.dataString)
    }

    @Test
    fun reboundRowDropsTheEarlierImage() {
        login()
        // A real 4×4 JPEG, so a drawable actually loads into the thumbnail.
        post("admin", "", ApiSession.UploadFile("map.jpg", "image/jpeg", jpeg(4, 4)))
        val rv = openFromHome(R.id.btnChat, StaffChatActivity::class.java).findViewById<RecyclerView>(R.id.rvChat)
        waitFor("the image") { rv.getChildAt(0)?.findViewById<ImageView>(R.id.ivChatAttach)?.drawable != null }
        val thumb = rv.getChildAt(0).findViewById<ImageView>(R.id.ivChatAttach)
        val missing = "/delivery/chat-files/missing.png" // an image that can't be downloaded
        (rv.adapter as ChatAdapter).replaceAll(listOf(ChatMessage("admin", "", "", null, "image", missing)))
        // The thumbnail's tag holds the full URL of the bound row, so this waits for the rebind
        // itself. The null drawable then shows the earlier image was not left behind.
        waitFor("the row rebound") { thumb.tag == base + missing }
        assertNull(thumb.drawable)
    }
}
