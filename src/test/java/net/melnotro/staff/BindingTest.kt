/*
 * Checks the view binding classes of two layouts. Inflating must expose every view under its
 * expected id, and attaching to a parent must work when asked. Binding a tree that lacks a
 * required view must throw NullPointerException, with a message that ends with the missing id's
 * resource name.
 */
package net.melnotro.staff

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import net.melnotro.staff.databinding.DialogWorkTicketUpdateBinding
import net.melnotro.staff.databinding.ItemDeliveryBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val inflater = LayoutInflater.from(app)

    @Test
    fun inflatingYieldsEveryView() {
        val parent = LinearLayout(app)
        // Passing true attaches the inflated root to parent, which the next line checks.
        val d = ItemDeliveryBinding.inflate(inflater, parent, true)
        assertSame(parent, d.root.parent)
        // Both lists keep the same order, so each binding field is matched against its own
        // expected id.
        assertEquals(
            listOf(R.id.btnAction, R.id.btnDetail, R.id.btnUpload, R.id.tvAddress, R.id.tvReceiver, R.id.tvStatus, R.id.tvTrack),
            listOf(d.btnAction, d.btnDetail, d.btnUpload, d.tvAddress, d.tvReceiver, d.tvStatus, d.tvTrack).map { it.id },
        )
        // Inflated without a parent.
        val w = DialogWorkTicketUpdateBinding.inflate(inflater)
        assertEquals(
            listOf(
                R.id.btnAddFile, R.id.btnDialogCancel, R.id.btnDialogSave, R.id.etAdminNote,
                R.id.etBody, R.id.etTitle, R.id.tvFiles, R.id.tvHint,
            ),
            listOf(w.btnAddFile, w.btnDialogCancel, w.btnDialogSave, w.etAdminNote, w.etBody, w.etTitle, w.tvFiles, w.tvHint)
                .map { it.id },
        )
    }

    @Test
    fun bindingAViewWithoutAnIdNamesIt() {
        // An empty LinearLayout has none of the ids, and btnAction is the one the message names.
        val e = assertThrows(NullPointerException::class.java) { ItemDeliveryBinding.bind(LinearLayout(app)) }
        assertTrue(e.message, e.message!!.endsWith("id/btnAction"))

        val root = DialogWorkTicketUpdateBinding.inflate(inflater).root
        // The dialog's views sit under the root's first child, so tvHint has to be removed from
        // there.
        val content = root.getChildAt(0) as ViewGroup
        content.removeView(content.findViewById(R.id.tvHint))
        val e2 = assertThrows(NullPointerException::class.java) { DialogWorkTicketUpdateBinding.bind(root) }
        // With only tvHint gone, the message names exactly that id.
        assertTrue(e2.message, e2.message!!.endsWith("id/tvHint"))
    }
}
