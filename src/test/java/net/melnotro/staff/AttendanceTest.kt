/*
 * Drives StaffAttendanceActivity in Robolectric against the server from StaffServerTest. It covers
 * the list, the clock-in and clock-out dialogs, gallery and camera photos, a refused save and
 * session expiry. Rows are created either directly with ApiSession.postMultipart or through the
 * dialogs, and serverRows reads back what the server stored so screen and server can be compared.
 * Dialogs are taken as the latest one ShadowDialog saw, so each lookup has to follow the click
 * that opened that dialog.
 */
package net.melnotro.staff

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayInputStream
import java.net.URL
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AttendanceTest : StaffServerTest() {

    private val attendanceUrl get() = "$base/delivery/staff-api/attendance"

    private fun openFromHome() = openFromHome(R.id.btnAttendance, StaffAttendanceActivity::class.java)

    private fun serverRows() = ApiSession.getJson(app, "$attendanceUrl?limit=10").getJSONArray("rows")

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Clicks a clock button, lets the dialog show, and types the note into it before returning the
     * dialog.
     */
    private fun openDialog(screen: Activity, button: Int, note: String): AlertDialog {
        screen.findViewById<Button>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle() // the dialog sets its save button's listener once shown
        return latestDialog().also { it.findViewById<EditText>(R.id.etNote)!!.setText(note) }
    }

    /**
     * Waits until the dialog has closed and the list holds exactly one row, checks the success
     * toast, and returns that row's view.
     */
    private fun waitForSavedRow(screen: Activity, dialog: AlertDialog): View {
        val rv = screen.findViewById<RecyclerView>(R.id.rvList)
        waitFor("the saved row") { !dialog.isShowing && rv.childCount == 1 }
        assertEquals("등록되었습니다.", ShadowToast.getTextOfLatestToast())
        return rv.getChildAt(0)
    }

    @Test
    fun listShowsTheRowsInSeoulTimeOrTheEmptyLabel() {
        login()
        val empty = openFromHome()
        // A fresh account has no rows, so only the empty label can appear.
        waitFor("the empty label") { empty.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }

        ApiSession.postMultipart(app, attendanceUrl, emptyMap(), mapOf("kind" to "clock_in", "note" to "A동 앞"))
        // An empty note: the newest row, row 0, must hide its note view.
        ApiSession.postMultipart(app, attendanceUrl, emptyMap(), mapOf("kind" to "clock_out", "note" to ""))
        // Index 1 is the earlier clock_in post, because rows come back newest first, the same
        // order the screen shows.
        val createdAt = serverRows().getJSONObject(1).getString("created_at")
        val screen = openFromHome()
        val rv = screen.findViewById<RecyclerView>(R.id.rvList)
        waitFor("two rows") { rv.childCount == 2 }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tvEmpty).visibility)
        fun text(row: Int, id: Int) = rv.getChildAt(row).findViewById<TextView>(id)
        assertEquals("퇴근", text(0, R.id.tvKind).text.toString())
        assertEquals(View.GONE, text(0, R.id.tvNote).visibility)
        assertEquals("출근", text(1, R.id.tvKind).text.toString())
        assertEquals("A동 앞", text(1, R.id.tvNote).text.toString())
        // The list shows times at UTC+9 to the minute; for example, a created_at of 15:30 UTC
        // appears as 00:30 on the next day.
        val seoul = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.ofHours(9))
        assertEquals(seoul.format(Instant.parse(createdAt)), text(1, R.id.tvTime).text.toString())
    }

    @Test
    fun clockInWithAGalleryPhotoStoresItAndTheThumbnailOpensIt() {
        login()
        val screen = openFromHome()
        val dialog = openDialog(screen, R.id.btnClockIn, "정문 출근")
        dialog.findViewById<Button>(R.id.btnGallery)!!.performClick()
        // A 40×30 picture; the width of 40 is checked again once the full-size view has loaded.
        val photo = jpeg(40, 30)
        val uri = Uri.parse("content://net.melnotro.gallery/photo/1")
        // Makes the content Uri readable through the resolver, as a real gallery would provide it.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(photo))
        // The gallery button must have started GET_CONTENT for a result, which is answered here
        // with the Uri as its data.
        val pick = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("the preview") { dialog.findViewById<ImageView>(R.id.ivPreview)!!.drawable != null }
        repeat(2) { dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick() } // a double tap saves once
        val row = waitForSavedRow(screen, dialog)

        // Exactly one stored row confirms the double tap saved once.
        assertEquals(1, serverRows().length())
        val saved = serverRows().getJSONObject(0)
        assertEquals("clock_in", saved.getString("kind"))
        assertEquals("정문 출근", saved.getString("note"))
        val stored = URL(base + saved.getString("photo_path")).openConnection()
        // The photo is fetched with the session cookie, and an exact byte match shows it was
        // uploaded without re-encoding.
        stored.setRequestProperty("Cookie", ApiSession.sessionCookieHeader(app))
        assertArrayEquals(photo, stored.getInputStream().readBytes())

        // Tapping the thumbnail opens a dialog whose custom view holds an ImageView. A bitmap 40
        // wide shows the uploaded picture was downloaded in full.
        row.findViewById<ImageView>(R.id.ivPhoto).performClick()
        val custom = latestDialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!
        val full = custom.getChildAt(0) as ImageView
        waitFor("the downloaded photo") { (full.drawable as? BitmapDrawable)?.bitmap?.width == 40 }
    }

    @Test
    fun clockOutWithTheCameraPhotoClearedConfirmsAndSavesWithoutAPhoto() {
        login()
        val screen = openFromHome()
        val dialog = openDialog(screen, R.id.btnClockOut, "퇴근합니다")
        val preview = dialog.findViewById<ImageView>(R.id.ivPreview)!!
        dialog.findViewById<Button>(R.id.btnCamera)!!.performClick()
        val shot = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        val picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // The camera answers with a small Bitmap in the "data" extra, and the preview is set
        // before this call returns, so no waiting is needed.
        shadowOf(screen).receiveResult(shot, Activity.RESULT_OK, Intent().putExtra("data", picture))
        assertNotNull(preview.drawable)
        dialog.findViewById<Button>(R.id.btnClearPhoto)!!.performClick()
        assertNull(preview.drawable)

        // With no photo, saving opens a second confirmation dialog, which is accepted next.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val confirm = latestDialog()
        assertNotSame(dialog, confirm)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val row = waitForSavedRow(screen, dialog)
        assertEquals("퇴근", row.findViewById<TextView>(R.id.tvKind).text.toString())
        assertEquals(View.GONE, row.findViewById<View>(R.id.ivPhoto).visibility)
        val saved = serverRows().getJSONObject(0)
        assertEquals("clock_out", saved.getString("kind"))
        // A save without a photo is stored with an empty photo_path, and its row hides ivPhoto.
        assertEquals("", saved.getString("photo_path"))
    }

    @Test
    fun refusedSaveKeepsTheDialogWithTheServersMessage() {
        login()
        val screen = openFromHome()
        val dialog = openDialog(screen, R.id.btnClockIn, "")
        StaffServerUrl.save(app, "$base/moved") // the server refuses saves at this address
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepts the no-photo confirmation dialog.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the server's message") { ShadowToast.getTextOfLatestToast() == "Not found" }
        // A refused save leaves the entry dialog open with its note, showing only the server's
        // message.
        assertTrue(dialog.isShowing)
        StaffServerUrl.save(app, base)
        // Nothing was stored by the refused attempt.
        assertEquals(0, serverRows().length())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick() // the entry can be saved again
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForSavedRow(screen, dialog)
    }

    @Test
    fun expiredSessionOpensLogin() {
        login()
        // The session is ended on the server, so the screen's first load gets a 401 and must open
        // login in a new, cleared task, show the expiry toast and finish.
        expireSession()
        val screen = openFromHome()
        val next = nextStarted(screen)
        assertEquals(StaffLoginActivity::class.java.name, next.component!!.className)
        val newTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(newTask, next.flags and newTask)
        assertEquals(SessionExpiredException().message, ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }
}
