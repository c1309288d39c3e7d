/*
 * Robolectric tests that start MainActivity and check its views, preferences, speech engine,
 * vibrator, ads and consent. They read results from started intents, shown dialogs, popup menus
 * and the lines that the ads and consent libraries log. Each test runs as a fresh app: the cached
 * ConsentManager is cleared first. start() sets the activity up fully and then drains the main
 * looper, so callbacks posted there have already run. Removing the active network makes consent
 * updates and interstitial loads fail.
 */
package `in`.taltavo

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Insets
import android.net.ConnectivityManager
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * These are getters rather than stored values, so each test reads the application of its own
     * run.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Clears the static field that getInstance caches into, so consent state such as a successful
     * earlier update does not carry into the next test.
     */
    @Before
    fun newAppProcess() {
        // ConsentManager is one per app; each test is a new app.
        ConsentManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Returns the controller so tests can drive later lifecycle steps. Idling after setup lets the
     * consent, form and ad callbacks posted to the main looper run.
     */
    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val MainActivity.inputText get() = findViewById<EditText>(R.id.inputText)

    /**
     * Options are addressed by position in optionsLayout: in these tests 0 reads aloud, 1 clears,
     * 2 shares the text and 3 opens the popup menu.
     */
    private fun MainActivity.option(index: Int) = findViewById<LinearLayout>(R.id.optionsLayout).getChildAt(index)

    /**
     * The latest popup is one global record, so call this right before using the menu.
     */
    private fun MainActivity.menu(): PopupMenu {
        option(3).performClick()
        return ShadowPopupMenu.getLatestPopupMenu()
    }

    @Suppress("DEPRECATION")
    private fun goOffline() = context.getSystemService(ConnectivityManager::class.java).let {
        val network = it.activeNetworkInfo
        shadowOf(it).setActiveNetworkInfo(null)
        network
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * Consumes one started activity, which must be a chooser wrapping a plain-text ACTION_SEND,
     * and returns the wrapped intent.
     */
    private fun sharedText(activity: Activity): Intent {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        return send
    }

    /**
     * Converts sp to the pixels that textSize reports: at the default density of 1, 30 sp gives
     * 30f, and after the xxhdpi qualifiers it gives 90f.
     */
    private fun sp(size: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size.toFloat(), context.resources.displayMetrics)

    @Test
    fun startChoosesLayoutAndBannerByScreenAndRestoresTextSize() {
        // Stored before any start, so each pass checks that startup applies text_size.
        preferences.edit().putInt("text_size", 30).apply()
        // The default screen gets the compact layout and a 50 dp banner, and a 411x891 dp xxhdpi
        // screen gets the full layout and a 100 dp banner. The empty string keeps the default
        // screen, which works only because that pass runs first.
        for ((qualifiers, layout, bannerHeight) in listOf(
            Triple("", "activity_main_compact", 50),
            Triple("w411dp-h891dp-xxhdpi", "activity_main", 100)
        )) {
            if (qualifiers.isNotEmpty()) RuntimeEnvironment.setQualifiers(qualifiers)
            val activity = start().get()
            // Layouts are told apart by the tag on the content view's first child.
            assertEquals(layout, activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).tag)
            val container = activity.findViewById<ViewGroup>(R.id.adViewContainer)
            assertEquals(bannerHeight, (container.getChildAt(0) as AdView).adSize!!.height)
            assertEquals(sp(30), activity.inputText.textSize)
        }
    }

    @Test
    fun dictationInsertsFirstResultWithHindiRecognizer() {
        // Registers a service for RecognitionService.SERVICE_INTERFACE, so the activity finds a
        // recognizer and starts dictation.
        val recognizer = ComponentName("speech.engine", "speech.engine.Recognizer")
        shadowOf(context.packageManager).apply {
            addServiceIfNotPresent(recognizer)
            addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        val activity = start().get()
        // The first result fills the empty field and the second is appended after a space. The
        // extra "x" alternative checks that only the first result is used.
        for ((result, text) in listOf("नमस्ते" to "नमस्ते", "दुनिया" to "नमस्ते दुनिया")) {
            activity.findViewById<View>(R.id.micButton).performClick()
            val request = shadowOf(activity).nextStartedActivityForResult
            val intent = request.intent
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.action)
            for (extra in listOf(RecognizerIntent.EXTRA_LANGUAGE, RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                    RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE)) {
                assertEquals("hi-IN", intent.getStringExtra(extra))
            }
            assertEquals(activity.getString(R.string.speak), intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT))
            val data = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(result, "x"))
            // Delivers the result as if the recognizer had finished with RESULT_OK.
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, data)
            assertEquals(text, activity.inputText.text.toString())
        }
    }

    @Test
    fun dictationWithoutRecognizerOffersGoogleAppWebPageWhenNoStore() {
        // Only a browser for https views is installed here, with no recognizer and no store app.
        val browser = ComponentName("web.browser", "web.browser.Browser")
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("https")
            })
        }
        // Makes startActivity throw for intents that no installed activity resolves, so the
        // recorded intent must be the web page that the browser matches.
        shadowOf(context).checkActivities(true)
        val activity = start().get()
        activity.findViewById<View>(R.id.micButton).performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox",
            shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun readAloudSpeaksTextAndOnFailureOffersEngineAndRebuildsIt() {
        val controller = start()
        val activity = controller.get()
        activity.inputText.setText("नमस्ते")
        activity.option(0).performClick()
        assertEquals("नमस्ते", shadowOf(activity.speechEngine).lastSpokenText)
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(activity.speechEngine).queueMode)

        // After shutdown() the next read-aloud must show a dialog whose positive button opens the
        // speech engine's store page.
        val failed = activity.speechEngine
        failed.shutdown()
        activity.option(0).performClick()
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("market://details?id=com.google.android.tts", shadowOf(activity).nextStartedActivity.dataString)
        // Going back through restart and start must replace the failed engine.
        controller.pause().stop().restart().start()
        assertNotSame(failed, activity.speechEngine)

        val failedSetup = activity.speechEngine
        // Reports a failed setup through the engine's init listener; the next restart must build a
        // new engine and shut the failed one down.
        shadowOf(failedSetup).onInitListener.onInit(TextToSpeech.ERROR)
        controller.pause().stop().restart().start()
        assertNotSame(failedSetup, activity.speechEngine)
        assertTrue(shadowOf(failedSetup).isShutdown)
    }

    @Test
    fun clearStopsSpeechVibratesAndShowsLoadedInterstitial() {
        val activity = start().get()
        activity.inputText.setText("नमस्ते")
        // Reads aloud first, so the clear has speech to stop.
        activity.option(0).performClick()
        activity.option(1).performClick()
        assertEquals("", activity.inputText.text.toString())
        assertTrue(shadowOf(activity.speechEngine).isStopped)
        assertTrue(shadowOf(activity.vibrator).isVibrating)
        // The show is not immediate; advancing the looper 500 ms lets it run.
        assertFalse(logs("MobileAds").contains("interstitial placeholder-interstitial shown"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val interstitial = "interstitial placeholder-interstitial"
        // The log shows the load at start, the show after the clear, and a reload once the shown
        // ad reports its dismissal, which it does at once.
        assertEquals(listOf("$interstitial loads an ad", "$interstitial shown", "$interstitial loads an ad"),
            logs("MobileAds").filter { it.startsWith(interstitial) })
    }

    @Test
    fun clearLoadsInterstitialInsteadOfShowingAfterFailedLoad() {
        val activity = start().get()
        // The ad loaded while online is still ready, so the first clear shows it; the reload after
        // its dismissal fails offline.
        goOffline()
        activity.option(1).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // With no loaded ad, this clear starts a load instead of a show, which gives the fourth
        // line.
        activity.option(1).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val interstitial = "interstitial placeholder-interstitial"
        assertEquals(listOf("$interstitial loads an ad", "$interstitial shown", "$interstitial loads an ad", "$interstitial loads an ad"),
            logs("MobileAds").filter { it.startsWith(interstitial) })
    }

    @Test
    fun shareTextSendsText() {
        val activity = start().get()
        activity.inputText.setText("नमस्ते")
        activity.option(2).performClick()
        assertEquals("नमस्ते", sharedText(activity).getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun optionsMenuShowsPrivacyItemOnlyWhenConsentRequiresIt() {
        // Offline, the consent update fails and the item stays hidden. The second start reuses the
        // cached ConsentManager, whose update now succeeds and marks privacy options as required.
        val network = goOffline()
        assertFalse(start().get().menu().menu.findItem(R.id.consent).isVisible)
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(network)
        val menu = start().get().menu().menu
        assertTrue(menu.findItem(R.id.consent).isVisible)
        assertTrue(menu.findItem(R.id.textSize).isVisible && menu.findItem(R.id.shareApp).isVisible)
    }

    @Test
    fun textSizeDialogPreselectsSavesOnSaveAndKeepsOnCancel() {
        val activity = start().get()
        // The first pass preselects 0 and Save stores choice 2; the second preselects 2 and Cancel
        // drops choice 3. Both times the stored size stays 30, so index 2 corresponds to 30.
        for ((preselected, choice, button) in listOf(Triple(0, 2, AlertDialog.BUTTON_POSITIVE), Triple(2, 3, AlertDialog.BUTTON_NEGATIVE))) {
            activity.menu().menu.performIdentifierAction(R.id.textSize, 0)
            val dialog = latestDialog()
            assertEquals(preselected, dialog.listView.checkedItemPosition)
            dialog.listView.performItemClick(null, choice, 0)
            dialog.getButton(button).performClick()
            idle()
            assertEquals(30, preferences.getInt("text_size", 20))
            assertEquals(sp(30), activity.inputText.textSize)
        }
    }

    @Test
    fun shareAppSendsMessageWithStoreLink() {
        val activity = start().get()
        activity.menu().menu.performIdentifierAction(R.id.shareApp, 0)
        // The message is share_msg, a space and the app's store page.
        assertEquals(activity.getString(R.string.share_msg) + " https://play.google.com/store/apps/details?id=in.taltavo.hindi",
            sharedText(activity).getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun privacyItemShowsPrivacyOptionsForm() {
        val activity = start().get()
        activity.menu().menu.performIdentifierAction(R.id.consent, 0)
        idle()
        assertTrue(logs("UserMessagingPlatform").contains("privacy options form shown"))
        // No toast: the form's dismissal with a null error must not produce a message.
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun stopSavesTrimmedTextAndNextStartRestoresIt() {
        val controller = start()
        // Stopping trims the spaces and newline before saving last_text; a fresh start restores
        // the text with the cursor at its end.
        controller.get().inputText.setText("  नमस्ते दुनिया \n")
        controller.pause().stop().destroy()
        assertEquals("नमस्ते दुनिया", preferences.getString("last_text", null))
        val inputText = start().get().inputText
        assertEquals("नमस्ते दुनिया", inputText.text.toString())
        assertEquals(inputText.length(), inputText.selectionStart)
    }

    @Test
    fun keyboardHidesControlsWhileOpenAndOnTap() {
        val activity = start().get()
        val controls = listOf(R.id.micButton, R.id.optionsLayout, R.id.spaceView).map { activity.findViewById<View>(it) }
        // A visible IME with a 300 px bottom inset hides the mic, options and spacer, and hidden
        // IME insets show them again.
        for ((imeVisible, visibility) in listOf(true to View.GONE, false to View.VISIBLE)) {
            val insets = WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, if (imeVisible) 300 else 0))
                .setVisible(WindowInsets.Type.ime(), imeVisible).build()
            activity.window.decorView.dispatchApplyWindowInsets(insets)
            assertEquals(listOf(visibility, visibility, visibility), controls.map { it.visibility })
        }
        // A tap on the field hides the controls with no change to the insets.
        activity.inputText.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), controls.map { it.visibility })
    }

    @Test
    fun startGathersConsentThenRequestsAds() {
        start()
        // The consent update and form are logged, and the ads library logs its init, the banner
        // load and then the interstitial load.
        assertEquals(listOf("consent info update", "consent form shown"), logs("UserMessagingPlatform"))
        assertEquals(
            listOf("initialize", "banner placeholder-banner loads an ad", "interstitial placeholder-interstitial loads an ad"),
            logs("MobileAds"))
    }
}
