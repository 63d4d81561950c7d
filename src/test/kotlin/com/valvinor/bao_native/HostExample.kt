/*
 * Walks once through the plugin as its hosts use it and prints each result. The app registers and
 * writes settings, and the privacy dialog is agreed to with both links followed. The home engine
 * is then shown, hidden, shown and switched to the second video, and a preview engine plays its
 * own key. A kill request and detach end the run.
 */
package com.valvinor.bao_native

import android.os.Process
import android.text.Spanned
import android.widget.TextView
import com.valvinor.bao_native.fragment.PrivacyAgreementFragment
import com.valvinor.bao_native.settings.SettingsWrapper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

/**
 * The example: plays the Flutter app's and the wallpaper system's part and prints what each step gave.
 * Run: mvn -q test -Dtest=HostExample [-Dvideos=first.mp4,second.mp4]
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test
    fun run() {
        // The property needs at least two comma-separated names, or destructuring the second one
        // throws; any extra names are ignored.
        val (first, second) = System.getProperty("videos", "sea.mp4,forest.mp4").split(",")

        // The Flutter app: registers the plugin, stores settings.
        val activity = startApp()
        println("plugin activity: ${BaoNativePlugin.activity}")
        val settings = SettingsWrapper.instance
        settings.setStringValue("key_wallpaper", first)
        settings.setLockScreenProtect(true)
        println("key_wallpaper: ${settings.getStringValue("key_wallpaper", null)}, lock screen: ${settings.isLockScreenProtect()}")

        // The privacy dialog, agreed to.
        var listenerRan = false
        val fragment = PrivacyAgreementFragment()
        fragment.setClickListener { listenerRan = true }
        fragment.show(activity.fragmentManager, "privacy")
        // Runs the show transaction now, so the dialog and its views exist for the lookups below.
        activity.fragmentManager.executePendingTransactions()
        val textView = fragment.dialog.findViewById<TextView>(R.id.textView2)
        println("dialog: ${textView.text}")
        val text = textView.text as Spanned
        text.getSpans(0, text.length, PrivacyAgreementFragment.ClickSpan::class.java).forEach {
            it.onClick(textView)
            // nextStartedActivity pops the intent that the click started, so each link reports its
            // own page.
            println("link ${text.subSequence(text.getSpanStart(it), text.getSpanEnd(it))} opens ${shadowOf(activity).nextStartedActivity.data}")
        }
        fragment.dialog.findViewById<TextView>(R.id.btn_ok).performClick()
        idle()
        println("shownProtocol: ${activity.getSharedPreferences("sp", 0).getBoolean("shownProtocol", false)}, listener ran: $listenerRan")

        // The wallpaper system: the home screen's engine.
        decoder(first, second)
        val home = Wallpaper(isPreview = false)
        home.show(true)
        println("home plays ${home.playing().path}: ${home.playing().player!!.state()}")
        home.show(false)
        println("hidden: ${home.playing().player!!.state()}")
        home.show(true)
        println("shown: ${home.playing().player!!.state()}")
        settings.setStringValue("key_wallpaper", second)
        // The switch happens on the GL thread, so this polls until the new renderer is playing.
        waitFor { home.playing().path == second }
        println("switched to ${home.playing().path}: ${home.playing().player!!.state()}")

        settings.setStringValue("key_wallpaper_preview", first)
        val preview = Wallpaper(isPreview = true)
        preview.show(true)
        println("preview plays ${preview.playing().path}: ${preview.playing().player!!.state()}")
        preview.detach()

        settings.setBooleanValue("key_kill_wallpaper_service", true)
        println("kill request: process killed ${ShadowProcess.wasKilled(Process.myPid())}")
        // Taken before detach, which releases the player, so the player's final state can still be
        // printed.
        val player = home.playing().player!!
        home.detach()
        println("detached: player ${player.state()}")
    }
}
