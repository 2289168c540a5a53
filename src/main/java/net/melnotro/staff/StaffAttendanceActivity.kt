/*
 * Staff record a clock-in or clock-out with an optional note and photo on this screen, and browse
 * their recent attendance entries. Opening a clock dialog resets the pending kind, photo bytes and
 * MIME type. Gallery and camera results then fill those fields and the dialog's preview, and
 * submitting sends them as a multipart POST on a background thread. The list is fetched on create,
 * on every resume and after each successful save, then handed to the adapter, which loads
 * thumbnails off the main thread and opens a larger photo dialog on tap. Session cookies go with
 * image requests only when the URL matches the configured server's scheme, host and port.
 */
package net.melnotro.staff

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayOutputStream
import java.net.URL
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray

/** 출퇴근 기록 등록 및 목록 화면. */
class StaffAttendanceActivity : AppCompatActivity() {

    /**
     * Kind sent with the next submit, set by openClockDialog and read inside doSubmit's background
     * thread at send time.
     */
    private var pendingKind = "clock_in"
    /**
     * Photo for the open dialog; null or empty makes submitClock ask before saving without one.
     */
    private var pendingPhotoBytes: ByteArray? = null
    /**
     * MIME type of pendingPhotoBytes, used for both the upload's content type and its file
     * extension.
     */
    private var pendingPhotoMime = "image/jpeg"

    private lateinit var rv: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var adapter: AttAdapter
    /**
     * Preview view of the dialog now showing; it is cleared on dismiss, so a late picker result
     * stores its bytes but draws nothing.
     */
    private var pendingIv: ImageView? = null
    /**
     * Read and written only on the main thread; doSubmit's finally resets it through
     * runOnUiThread.
     */
    private var submitting = false

    /**
     * A cancelled pick delivers null and changes nothing; otherwise the bytes are read on a worker
     * thread and applied on the UI thread.
     */
    private val pickGallery = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        thread {
            // readImageUri does not throw; null bytes mean the read failed.
            val (data, mime) = readImageUri(uri)
            runOnUiThread {
                if (data == null) {
                    Toast.makeText(this, "읽지 못했습니다.", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                pendingPhotoBytes = data
                pendingPhotoMime = mime
                pendingIv?.let { iv ->
                    iv.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.size))
                }
            }
        }
    }

    /**
     * The camera returns a small preview bitmap, re-encoded here as JPEG at quality 88, so the
     * MIME is forced back to image/jpeg even if a gallery PNG was picked earlier.
     */
    private val takePreview = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bm ->
        if (bm == null) return@registerForActivityResult
        val bos = ByteArrayOutputStream()
        bm.compress(Bitmap.CompressFormat.JPEG, 88, bos)
        pendingPhotoBytes = bos.toByteArray()
        pendingPhotoMime = "image/jpeg"
        pendingIv?.setImageBitmap(bm)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staff_attendance)

        rv = findViewById(R.id.rvList)
        tvEmpty = findViewById(R.id.tvEmpty)
        adapter = AttAdapter(this) { fullUrl ->
            showPhotoDialog(fullUrl)
        }
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        findViewById<Button>(R.id.btnClose).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnClockIn).setOnClickListener { openClockDialog("clock_in", "출근 기록") }
        findViewById<Button>(R.id.btnClockOut).setOnClickListener { openClockDialog("clock_out", "퇴근 기록") }

        // onResume also reloads, so returning from the gallery or camera screen refreshes the list
        // too.
        loadList()
    }

    override fun onResume() {
        super.onResume()
        loadList()
    }

    /**
     * Returns the bytes with the resolver's MIME type, defaulting to image/jpeg when unknown; a
     * null stream or any exception yields null bytes, so callers check the first element.
     */
    private fun readImageUri(uri: Uri): Pair<ByteArray?, String> {
        return try {
            val mime = contentResolver.getType(uri) ?: "image/jpeg"
            val input = contentResolver.openInputStream(uri) ?: return Pair(null, mime)
            val bytes = input.use { it.readBytes() }
            Pair(bytes, mime)
        } catch (_: Exception) {
            Pair(null, "image/jpeg")
        }
    }

    private fun openClockDialog(kind: String, title: String) {
        // Resetting here keeps a photo chosen in an earlier dialog from being sent with this one.
        pendingKind = kind
        pendingPhotoBytes = null
        pendingPhotoMime = "image/jpeg"
        val dlg = LayoutInflater.from(this).inflate(R.layout.dialog_staff_clock, null, false)
        dlg.findViewById<TextView>(R.id.tvDialogTitle).text = title
        val et = dlg.findViewById<EditText>(R.id.etNote)
        val iv = dlg.findViewById<ImageView>(R.id.ivPreview)
        pendingIv = iv
        iv.setImageDrawable(null)
        // Light grey placeholder while no image is set.
        iv.setBackgroundColor(0xffe5e7eb.toInt())

        dlg.findViewById<Button>(R.id.btnGallery).setOnClickListener {
            pickGallery.launch("image/*")
        }
        dlg.findViewById<Button>(R.id.btnCamera).setOnClickListener {
            takePreview.launch(null)
        }
        dlg.findViewById<Button>(R.id.btnClearPhoto).setOnClickListener {
            // pendingPhotoMime is left as is; the next pick or capture overwrites it.
            pendingPhotoBytes = null
            iv.setImageDrawable(null)
        }

        // The positive button gets a null listener here and is rewired in the show listener, so a
        // tap no longer auto-dismisses; the dialog closes only on success or session expiry.
        val ad = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(dlg)
            .setNegativeButton("취소", null)
            .setPositiveButton("등록", null)
            .create()

        ad.setOnShowListener {
            ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The note is trimmed and may be empty; it is still sent.
                submitClock(et.text.toString().trim(), ad)
            }
        }
        ad.setOnDismissListener {
            pendingIv = null
        }
        ad.show()
    }

    /**
     * With a photo present this goes straight to doSubmit; without one, only the confirmation's
     * positive button proceeds.
     */
    private fun submitClock(note: String, dialog: AlertDialog) {
        val ph = pendingPhotoBytes
        if (ph == null || ph.isEmpty()) {
            AlertDialog.Builder(this)
                .setMessage("사진 없이 등록할까요? (현장 인증이 필요하면 사진을 추가하세요.)")
                .setNegativeButton("취소", null)
                .setPositiveButton("사진 없이 등록") {
                    _, _ -> doSubmit(note, null, dialog)
                }
                .show()
            return
        }
        doSubmit(note, ph, dialog)
    }

    private fun doSubmit(note: String, photoBytes: ByteArray?, dialog: AlertDialog) {
        // A second tap while a save is running sends nothing.
        if (submitting) return
        submitting = true
        thread {
            try {
                val url = StaffServerUrl.base(this) + "/delivery/staff-api/attendance"
                val fields = mutableMapOf<String, String>()
                // pendingKind and pendingPhotoMime are read here on the worker thread rather than
                // captured beforehand.
                fields["kind"] = pendingKind
                fields["note"] = note
                val files = mutableMapOf<String, ApiSession.UploadFile>()
                if (photoBytes != null && photoBytes.isNotEmpty()) {
                    // Chosen by substring: "image/png" gives png, "image/webp" gives webp, and
                    // image/jpeg or anything else gives jpg.
                    val ext = when {
                        pendingPhotoMime.contains("png") -> "png"
                        pendingPhotoMime.contains("webp") -> "webp"
                        else -> "jpg"
                    }
                    files["photo"] = ApiSession.UploadFile(
                        "attendance.$ext",
                        if (pendingPhotoMime.isNotBlank()) pendingPhotoMime else "image/jpeg",
                        photoBytes,
                    )
                }
                val json = ApiSession.postMultipart(this, url, files, fields)
                // A missing or false "ok" counts as failure; the toast uses "message", then
                // "error", then a default, and the dialog stays open for a retry.
                if (!json.optBoolean("ok", false)) {
                    val msg = json.optString("message", json.optString("error", "저장 실패"))
                    runOnUiThread {
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    }
                    return@thread
                }
                runOnUiThread {
                    Toast.makeText(this, "등록되었습니다.", Toast.LENGTH_SHORT).show()
                    dialog.dismiss()
                    loadList()
                }
            } catch (e: SessionExpiredException) {
                runOnUiThread {
                    dialog.dismiss()
                    SessionNav.relaunchToLogin(this, e)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, "오류: ${e.message}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Runs on every outcome, including the early return on a failed save.
                runOnUiThread { submitting = false }
            }
        }
    }

    private fun showPhotoDialog(url: String) {
        // Rows without a photo pass a blank URL, which opens nothing.
        if (url.isBlank()) return
        // 24dp in pixels; at density 2.0 this is 48px on each side.
        val photoPad = (24 * resources.displayMetrics.density).toInt()
        val photoView = ImageView(this).apply {
            adjustViewBounds = true
            setImageResource(android.R.drawable.ic_menu_gallery)
            setPadding(photoPad, photoPad, photoPad, photoPad)
        }
        // The dialog appears at once with the gallery icon; a failed download leaves that icon in
        // place.
        thread {
            val bmp = loadBitmapWithSession(url)
            runOnUiThread {
                if (bmp != null) {
                    photoView.setImageBitmap(bmp)
                }
            }
        }
        AlertDialog.Builder(this)
            .setTitle("출퇴근 사진")
            .setView(photoView)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Timeouts are 15s to connect and 30s to read; HTTP errors, I/O failures and undecodable data
     * all end as null.
     */
    private fun loadBitmapWithSession(url: String): Bitmap? {
        return try {
            val conn = URL(url).openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            val cookie = ApiSession.sessionCookieHeader(this)
            if (cookie.isNotBlank() && isStaffServerUrl(this, url)) {
                conn.setRequestProperty("Cookie", cookie)
            }
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (_: Exception) {
            null
        }
    }

    private fun loadList() {
        thread {
            try {
                val base = StaffServerUrl.base(this)
                // Asks for at most 100 rows.
                val json = ApiSession.getJson(this, "$base/delivery/staff-api/attendance?limit=100")
                // On a not-ok reply the list is emptied and the empty label shown; a generic
                // exception below instead keeps whatever rows were already displayed.
                if (!json.optBoolean("ok", false)) {
                    val msg = json.optString("message", "").trim().ifBlank { "목록을 불러오지 못했습니다." }
                    runOnUiThread {
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                        adapter.replace(emptyList())
                        tvEmpty.visibility = View.VISIBLE
                    }
                    return@thread
                }
                // A missing "rows" array is treated as empty; missing row fields default to 0 or
                // an empty string.
                val arr = json.optJSONArray("rows") ?: JSONArray()
                val out = ArrayList<AttendanceRow>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    out.add(
                        AttendanceRow(
                            id = o.optInt("id"),
                            kind = o.optString("kind", ""),
                            note = o.optString("note", ""),
                            photoPath = o.optString("photo_path", ""),
                            createdAtIso = o.optString("created_at", ""),
                        ),
                    )
                }
                runOnUiThread {
                    adapter.replace(out)
                    tvEmpty.visibility = if (out.isEmpty()) View.VISIBLE else View.GONE
                }
            } catch (e: SessionExpiredException) {
                runOnUiThread {
                    SessionNav.relaunchToLogin(this, e)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, "목록 로드 실패: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Holds its own copy of the rows; replace swaps the whole list and redraws every row.
     */
    private class AttAdapter(
        private val context: Context,
        private val onPhotoClick: (String) -> Unit,
    ) : RecyclerView.Adapter<AttAdapter.VH>() {

        private val items = ArrayList<AttendanceRow>()

        fun replace(newItems: List<AttendanceRow>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_staff_attendance, parent, false)
            return VH(v)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val r = items[position]
            // Any kind other than "clock_in", empty included, gets the clock-out label.
            holder.tvKind.text = if (r.kind == "clock_in") "출근" else "퇴근"
            holder.tvTime.text = formatKst(r.createdAtIso)
            if (r.note.isNotBlank()) {
                holder.tvNote.visibility = View.VISIBLE
                holder.tvNote.text = r.note
            } else {
                holder.tvNote.visibility = View.GONE
            }
            val base = StaffServerUrl.base(context)
            // Paths starting with "http" are used as they are; any other path is appended to the
            // server base, so "/p.jpg" becomes base + "/p.jpg".
            val full = if (r.photoPath.startsWith("http")) r.photoPath else base + r.photoPath
            if (r.photoPath.isNotBlank()) {
                holder.iv.visibility = View.VISIBLE
                // The tag records which URL this recycled view now expects; loadThumb's callback
                // compares against it.
                holder.iv.tag = full
                holder.iv.setOnClickListener { onPhotoClick(full) }
                loadThumb(holder.iv, full)
            } else {
                // Clearing the tag makes any load still running for this view's earlier row
                // discard its result.
                holder.iv.tag = null
                holder.iv.visibility = View.GONE
                holder.iv.setOnClickListener(null)
                holder.iv.setImageDrawable(null)
            }
        }

        /**
         * Parses an ISO-8601 instant and shows it in Seoul time as year-month-day hour:minute;
         * text that fails to parse is shown unchanged.
         */
        private fun formatKst(iso: String): String {
            return try {
                val inst = Instant.parse(iso)
                val z = inst.atZone(ZoneId.of("Asia/Seoul"))
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.KOREA).format(z)
            } catch (_: Exception) {
                iso
            }
        }

        /** 긴 변을 [maxSide]px 이하로 줄이고, 새 비트맵이 만들어지면 원본은 해제합니다. */
        private fun scaleToMaxSide(src: Bitmap, maxSide: Int): Bitmap {
            // Example: 1000x500 with maxSide 200 gives scale min(0.2, 0.4) = 0.2, so 200x100. The
            // source is recycled when a new bitmap is made, so callers must not use it afterward.
            val w = src.width
            val h = src.height
            if (w <= maxSide && h <= maxSide) return src
            val scale = minOf(maxSide.toFloat() / w, maxSide.toFloat() / h)
            // maxOf(1, …) keeps extreme shapes from reaching zero size: 4000x10 at maxSide 200
            // would give a height of 0, raised to 1.
            val nw = maxOf(1, (w * scale).toInt())
            val nh = maxOf(1, (h * scale).toInt())
            val scaled = Bitmap.createScaledBitmap(src, nw, nh, true)
            if (scaled != src) {
                src.recycle()
            }
            return scaled
        }

        private fun loadThumb(iv: ImageView, url: String) {
            // 72dp clamped to 96–256px: density 1.0 gives 72, raised to 96; density 3.0 gives 216;
            // density 4.0 gives 288, cut to 256.
            val targetPx = (72 * iv.context.resources.displayMetrics.density).toInt().coerceIn(96, 256)
            // A rebound row shows no earlier photo while this one loads.
            iv.setImageDrawable(null)
            thread {
                val bmp: Bitmap? = try {
                    // Same request as loadBitmapWithSession but with shorter timeouts, 12s and
                    // 20s.
                    val conn = URL(url).openConnection() as java.net.HttpURLConnection
                    conn.connectTimeout = 12000
                    conn.readTimeout = 20000
                    val cookie = ApiSession.sessionCookieHeader(context)
                    if (cookie.isNotBlank() && isStaffServerUrl(context, url)) {
                        conn.setRequestProperty("Cookie", cookie)
                    }
                    conn.inputStream.use { input -> BitmapFactory.decodeStream(input) }
                } catch (_: Exception) {
                    null
                }
                // post returns to the view's UI thread, where the tag check and the scaling
                // happen.
                iv.post {
                    // 재사용된 뷰가 다른 사진을 가리키면 무시
                    if (iv.tag != url) return@post
                    if (bmp != null) {
                        iv.setImageBitmap(scaleToMaxSide(bmp, targetPx))
                    } else {
                        // A failed load shows the gallery icon rather than leaving the slot blank.
                        iv.setImageResource(android.R.drawable.ic_menu_gallery)
                    }
                }
            }
        }

        /**
         * Looks up the row's four views once per holder so binding does not search again.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvKind: TextView = v.findViewById(R.id.tvKind)
            val tvTime: TextView = v.findViewById(R.id.tvTime)
            val tvNote: TextView = v.findViewById(R.id.tvNote)
            val iv: ImageView = v.findViewById(R.id.ivPhoto)
        }
    }
}

/** 세션 쿠키는 설정된 직원 서버와 같은 scheme/host/port 로만 보냅니다. */
private fun isStaffServerUrl(context: Context, url: String): Boolean {
    return try {
        val target = URL(url)
        val base = URL(StaffServerUrl.base(context))
        val targetPort = if (target.port != -1) target.port else target.defaultPort
        val basePort = if (base.port != -1) base.port else base.defaultPort
        target.protocol.equals(base.protocol, ignoreCase = true) &&
            target.host.equals(base.host, ignoreCase = true) &&
            targetPort == basePort
    } catch (_: Exception) {
        false
    }
}
