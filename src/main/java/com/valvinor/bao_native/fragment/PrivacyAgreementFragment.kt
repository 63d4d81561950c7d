/*
 * Shows a privacy agreement dialog that cannot be cancelled. The agreement text gets tappable,
 * restyled spans, and tapping either one opens its policy page in a browser. Declining dismisses
 * the dialog and finishes the host activity. Accepting saves "shownProtocol" = true in the "sp"
 * preferences, then notifies the listener set through setClickListener or setOnClickListener, then
 * dismisses.
 */
package com.valvinor.bao_native.fragment

import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.edit
import com.valvinor.bao_native.R

/**
 * 隐私协议弹窗
 *
 */
class PrivacyAgreementFragment : DialogFragment() {

    /**
     * Created on first use, which is the accept tap, so the host activity is attached by then.
     */
    val sp: SharedPreferences by lazy {
        activity.getSharedPreferences("sp", Context.MODE_PRIVATE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_privacy, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val mDialog = Dialog(activity, R.style.BaseDialog) //创建Dialog并设置样式主题
        // Back presses and outside taps do nothing, so the two buttons are the only way to close
        // the dialog.
        mDialog.setCancelable(false)
        mDialog.setCanceledOnTouchOutside(false)
        return mDialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Also marks the fragment itself as non-cancelable, so the dialog stays modal even after
        // it is recreated.
        setCancelable(false)
        val content = "欢迎使用豹壁纸，在你使用豹壁纸的时候，需要连接网络，产生的流量费用请咨询当地运营商。在使用豹壁纸之前，请认真阅读《用户协议》和《隐私权政策》。您需要同意并接受全部条款后再开始我们的服务。"
        val spanableInfo = SpannableString(content)
        // Each call puts a separate ClickSpan over the bracketed title, and each span's lambda
        // opens its own policy URL.
        setClickable(content, "《用户协议》", spanableInfo) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://policy-host.example/policy/serverAgreement.html")
            // NEW_TASK lets the viewer start as its own task, and the try/catch keeps a missing
            // browser from crashing the dialog.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            try {
                startActivity(intent)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
        setClickable(content, "《隐私权政策》", spanableInfo) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://policy-host.example/policy/privacyPolicy.html")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            try {
                startActivity(intent)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
        // Without LinkMovementMethod the TextView never sends taps to the ClickableSpans.
        view!!.findViewById<TextView>(R.id.textView2).movementMethod = LinkMovementMethod()
        view!!.findViewById<TextView>(R.id.textView2).setText(spanableInfo, TextView.BufferType.SPANNABLE)
        view!!.findViewById<Button>(R.id.btn_no).setOnClickListener {
            // Keeps the host activity from before dismiss, so finish runs on the activity the
            // dialog was shown over.
            val activity = activity
            dismiss()
            activity.finish()
        }
        view!!.findViewById<Button>(R.id.btn_ok).setOnClickListener {
            // The androidx edit extension applies the change asynchronously. The flag is saved
            // before the listener runs.
            sp.edit {
                putBoolean("shownProtocol", true)
            }
            // The listener gets the OK button as its view and may be null, in which case only the
            // flag is saved.
            clickListener?.onClick(it)
            dismiss()
        }
    }

    /**
     * Spans every occurrence of atStr. The search resumes at the end of each match, so matches
     * never overlap. For example, a title found at 10..16 and again at 30..36 gets two spans.
     */
    private fun setClickable(content: String, atStr: String, spannableString: SpannableString, click: () -> Unit) {
        var start = 0
        while (content.indexOf(atStr, start) != -1) {
            val indexStart = content.indexOf(atStr, start)
            val indexEnd = indexStart + atStr.length
            spannableString.setSpan(ClickSpan(click), indexStart, indexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            start = indexEnd
        }

    }

    class ClickSpan(val click: () -> Unit) : ClickableSpan() {

        /**
         * 在对应的span中做事件处理
         * @param widget 被点击的widget
         */
        override fun onClick(widget: View) {
            click()
        }

        /**
         * 更新span的文本属性
         * @param ds
         */
        override fun updateDrawState(ds: TextPaint) {
            // The super call applies the default link colour and underline, and the lines below
            // then replace them.
            super.updateDrawState(ds)
            ds.color = Color.parseColor("#FFBA01") //设置文本颜色
            ds.isFakeBoldText = true //是否设置粗体
            ds.isUnderlineText = false //下划线
        }
    }

    /**
     * setClickListener and setOnClickListener both write this one field, so the last call wins.
     */
    private var clickListener: View.OnClickListener? = null

    fun getClickListener(): View.OnClickListener? = clickListener

    fun setClickListener(clickListener: View.OnClickListener?) {
        this.clickListener = clickListener
    }

    fun setOnClickListener(l: View.OnClickListener?) {
        this.clickListener = l
    }
}
