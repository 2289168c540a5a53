/*
 * Renders chat messages as RecyclerView rows. Messages from any sender other than "admin" sit on
 * the end side with a read label, and admin messages sit on the start side. onBindViewHolder sets
 * alignment, body styling and attachment handling for each message. Image attachments are turned
 * into absolute server URLs and fetched on a background thread into a shared LRU cache, and the
 * ImageView's tag lets late results be dropped once the row shows another message. replaceAll
 * refills the backing list and redraws every row.
 */
package net.melnotro.staff

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.net.Uri
import android.util.LruCache
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * replaceAll clears and refills this list in place, so any caller holding the same list reference
 * sees those changes.
 */
class ChatAdapter(private val items: MutableList<ChatMessage>) :
    RecyclerView.Adapter<ChatAdapter.VH>() {

    // Thumbnail cache keyed by absolute URL, sized in KiB
    private val imageCache =
        object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
        }

    /**
     * Looks up the row's views once per inflated layout. The layout root must be a LinearLayout,
     * or the cast throws.
     */
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val outer: LinearLayout = itemView as LinearLayout
        val bubble: LinearLayout = itemView.findViewById(R.id.llBubble)
        val ivAttach: ImageView = itemView.findViewById(R.id.ivChatAttach)
        val tvBody: TextView = itemView.findViewById(R.id.tvBody)
        val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        val tvReadStatus: TextView = itemView.findViewById(R.id.tvReadStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false)
        return VH(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val m = items[position]
        // Any senderType other than exactly "admin", including null or unknown values, is treated
        // as the driver side.
        val isDriverSide = m.senderType != "admin"
        val ctx = holder.itemView.context

        holder.outer.gravity = if (isDriverSide) Gravity.END else Gravity.START
        (holder.bubble.layoutParams as? LinearLayout.LayoutParams)?.gravity =
            if (isDriverSide) Gravity.END else Gravity.START

        val attachKind = m.attachmentKind
        val attachPath = m.attachmentPath?.trim()
        val hasAttachPath = !attachPath.isNullOrEmpty()

        holder.tvBody.text = m.body
        // The body is hidden only for an image attachment with a blank body, so an image-only
        // message shows just the picture. A file attachment or no attachment keeps the body
        // visible even when it is empty.
        holder.tvBody.visibility =
            if (m.body.isNotBlank() || attachKind != "image") View.VISIBLE else View.GONE
        holder.tvBody.setBackgroundResource(
            if (isDriverSide) R.drawable.bg_chat_me else R.drawable.bg_chat_other,
        )
        holder.tvBody.setTextColor(
            ctx.getColor(
                if (isDriverSide) android.R.color.white else android.R.color.black,
            ),
        )
        holder.tvTime.text = m.createdAt

        // Only driver-side rows show a read label, and a null or blank readAt selects the unread
        // text.
        if (isDriverSide) {
            holder.tvReadStatus.visibility = View.VISIBLE
            holder.tvReadStatus.text = if (m.readAt.isNullOrBlank()) "안읽음" else "읽음"
        } else {
            holder.tvReadStatus.visibility = View.GONE
        }

        // Rows are recycled, so both branches reset visibility and the click listener. The tag is
        // set before loading so the async callback can tell whether this row still wants this URL.
        if (attachKind == "image" && hasAttachPath) {
            holder.ivAttach.visibility = View.VISIBLE
            val absUrl = absolutizeServerPath(ctx, attachPath!!)
            holder.ivAttach.tag = absUrl
            loadChatThumb(holder.ivAttach, absUrl)
            holder.ivAttach.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(absUrl))
                ctx.startActivity(intent)
            }
        } else {
            holder.ivAttach.visibility = View.GONE
            holder.ivAttach.setOnClickListener(null)
        }

        // For file attachments the body text becomes an underlined link that opens the URL with
        // ACTION_VIEW. The else branch masks the underline off so a recycled row does not keep it.
        if (attachKind == "file" && hasAttachPath) {
            val absUrl = absolutizeServerPath(ctx, attachPath!!)
            holder.tvBody.paintFlags = holder.tvBody.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            holder.tvBody.setOnClickListener {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(absUrl)))
            }
        } else {
            holder.tvBody.paintFlags = holder.tvBody.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
            holder.tvBody.setOnClickListener(null)
        }

        // Resource id 0 clears any bubble background, leaving the coloured drawable on tvBody as
        // the only visible bubble.
        holder.bubble.setBackgroundResource(0)
    }

    private fun absolutizeServerPath(ctx: Context, path: String): String {
        val p = path.trim()
        if (p.startsWith("http://") || p.startsWith("https://")) return p
        val base = StaffServerUrl.base(ctx)
        return base + if (p.startsWith("/")) p else "/$p"
    }

    /**
     * A cache hit is applied synchronously. A miss starts a new thread on every call, so two rows
     * with the same uncached URL fetch it twice.
     */
    private fun loadChatThumb(target: ImageView, url: String) {
        imageCache.get(url)?.let { cached ->
            target.setImageBitmap(cached)
            return
        }
        // A rebound row must not keep the previous message's picture while loading or after a failure
        target.setImageDrawable(null)
        thread {
            try {
                val conn =
                    (URL(url).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 15000
                        readTimeout = 20000
                    }
                val bmp =
                    try {
                        // A non-2xx status gives null, as does undecodable data from decodeStream.
                        // Nothing is cached and the image stays empty, and any thrown exception is
                        // swallowed below.
                        if (conn.responseCode in 200..299) {
                            conn.inputStream.use { ins -> BitmapFactory.decodeStream(ins) }
                        } else {
                            null
                        }
                    } finally {
                        conn.disconnect()
                    }
                if (bmp != null) {
                    // The bitmap is cached before posting, so later binds of the same URL hit the
                    // cache even when this row has been rebound.
                    imageCache.put(url, bmp)
                    target.post {
                        // The view may have been rebound to another message meanwhile
                        if (target.tag == url) target.setImageBitmap(bmp)
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * notifyDataSetChanged rebinds every visible row, since no per-item change is reported.
     */
    fun replaceAll(newItems: List<ChatMessage>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }
}
