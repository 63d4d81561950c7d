/*
 * Checks the privacy dialog shown from its activity: the text with two clickable links that open
 * pages, the agree button and the decline button. JUnit builds a new instance for each test, so
 * every test gets a fresh activity and a shown dialog, with agreed starting as null.
 */
package com.valvinor.bao_native

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.valvinor.bao_native.fragment.PrivacyAgreementFragment
import com.valvinor.bao_native.fragment.PrivacyAgreementFragment.ClickSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyAgreementFragmentTest {

    private val flutterActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var agreed: Boolean? = null
    private val fragment = PrivacyAgreementFragment().apply {
        // Records the stored shownProtocol flag at the moment the listener runs. True proves the
        // flag was written first, and null means the listener never ran.
        setClickListener { agreed = flutterActivity.getSharedPreferences("sp", 0).getBoolean("shownProtocol", false) }
        show(flutterActivity.fragmentManager, "privacy")
        flutterActivity.fragmentManager.executePendingTransactions()
        idle()
    }
    private val dialog = fragment.dialog

    @Test
    fun showsTheTextWithBothLinksOpeningTheirPages() {
        assertTrue(dialog.isShowing)
        assertFalse(fragment.isCancelable)
        val textView = dialog.findViewById<TextView>(R.id.textView2)
        assertTrue(textView.movementMethod is LinkMovementMethod)
        val text = textView.text as Spanned
        // Sorted by start offset so the two spans are compared in text order.
        val spans = text.getSpans(0, text.length, ClickSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf("《用户协议》", "《隐私权政策》"), spans.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        val paint = TextPaint()
        spans[0].updateDrawState(paint)
        assertEquals(Color.parseColor("#FFBA01"), paint.color)
        assertFalse(paint.isUnderlineText)

        val pages = spans.map {
            it.onClick(textView)
            shadowOf(flutterActivity).nextStartedActivity
        }
        // Clicking the spans in text order opens the agreement page first and the policy page
        // second.
        assertEquals(listOf("serverAgreement.html", "privacyPolicy.html"), pages.map { it.data!!.lastPathSegment })
        pages.forEach {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, it.flags)
        }

        // Makes starting an activity require an app that resolves it. With none, the click must
        // start nothing and leave the dialog open.
        shadowOf(flutterActivity.application).checkActivities(true) // no app opens the page
        spans[1].onClick(textView)
        assertNull(shadowOf(flutterActivity).nextStartedActivity)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun agreeStoresTheFlagBeforeTheListenerThenDismisses() {
        dialog.findViewById<TextView>(R.id.btn_ok).performClick()
        idle()
        assertEquals(true, agreed)
        assertFalse(dialog.isShowing)
        // Agreeing only dismisses the dialog; the activity keeps running.
        assertFalse(flutterActivity.isFinishing)
    }

    @Test
    fun declineDismissesAndFinishesTheActivity() {
        dialog.findViewById<TextView>(R.id.btn_no).performClick()
        idle()
        assertNull(agreed)
        assertFalse(dialog.isShowing)
        // Declining never calls the listener and finishes the host activity.
        assertTrue(flutterActivity.isFinishing)
    }
}
