/*
 * Hosts a single text-editing screen that can fill itself by speech recognition in the hi-IN
 * language, read its text aloud with text-to-speech, share it, and keep both the text and a chosen
 * font size in the default shared preferences. onCreate picks a compact or full layout from the
 * computed screen diagonal, binds the views, creates the vibrator and speech engine, restores
 * saved text, then gathers ad consent; the Mobile Ads SDK is started only once ads may be
 * requested, and that loads a banner and the first interstitial. The button handlers reload a
 * missing interstitial when no load is running, and clearing the text also shows one after a short
 * delay. While the keyboard is open, the mic button, options row and spacer are hidden. onStop
 * saves the trimmed text, and onStart rebuilds the speech engine after a failure.
 */
package `in`.taltavo

import keyboard.KeyboardObserver
import keyboard.KeyboardUtils
import keyboard.PanelState

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Space
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Locale

import kotlin.math.pow
import kotlin.math.sqrt

class MainActivity : AppCompatActivity(), View.OnTouchListener,
    PopupMenu.OnMenuItemClickListener {

    /**
     * Holds the loaded interstitial; it is null until a load succeeds and is reset to null once
     * the ad is dismissed or fails to show, so a non-null value always means an ad ready to show.
     */
    private var interstitialAd: InterstitialAd? = null
    private lateinit var consentManager: ConsentManager
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    lateinit var speechEngine: TextToSpeech
    private lateinit var adViewContainer: FrameLayout
    private lateinit var adView: AdView
    lateinit var vibrator: Vibrator
    private lateinit var inputText: EditText
    private lateinit var optionsLayout: LinearLayout
    private lateinit var micButton: ImageView
    private lateinit var spaceView: Space
    /**
     * Set by the engine's init callback and set to false when speak fails; onStart rebuilds the
     * engine only while this is false.
     */
    private var ttsReady = true
    private val logTag = "MainActivity"
    /**
     * Starts true so the "not loading and no ad" checks in the handlers cannot start a load before
     * initializeMobileAds has made the first request; only the two load callbacks set it back to
     * false.
     */
    private var adLoading = true

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started; only a RESULT_OK result with data reaches appendSpeechResult.
     */
    private val speechLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                result.data?.let { appendSpeechResult(it) }
            }
        }

    private fun showTextSizeDialog() {
        firebaseAnalytics.logEvent("change_text_size", null)
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(getString(R.string.text_size))
        val textSizes = arrayOf(
            getString(R.string.small),
            getString(R.string.medium),
            getString(R.string.large),
            getString(R.string.huge)
        )
        // Parallel to textSizes: index 0..3 maps each label to an sp size, and the chosen value is
        // what gets stored under "text_size".
        val textSizeValues = arrayOf(20, 25, 30, 35)
        // Preselects the saved size; with the default of 20 this is index 0, the first label.
        var which = textSizeValues.indexOf(
            sharedPreferences.getInt("text_size", 20)
        )
        // Only records the choice; nothing is saved or applied until the positive button is
        // pressed, so Cancel leaves the size unchanged.
        dialog.setSingleChoiceItems(textSizes, which) { _, i ->
            which = i
        }
        dialog.setPositiveButton(getString(R.string.save_exit)) { dialogInterface, _ ->
            sharedPreferences.edit()
                .putInt("text_size", textSizeValues[which])
                .apply()
            // Applied immediately so the user sees the new size without waiting for
            // restoreSavedText on the next launch.
            inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeValues[which].toFloat())
            dialogInterface.dismiss()
        }
        dialog.setNegativeButton(getString(R.string.cancel)) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        dialog.setCancelable(false)
        dialog.create().show()
    }

    /**
     * Inserts the recognizer's first (highest-ranked) result at the cursor, with a separating
     * space unless the cursor is at position 0; for example, with "namaste" and the cursor at 7,
     * the result "duniya" gives "namaste duniya".
     */
    private fun appendSpeechResult(intent: Intent) {
        val results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
        val selectionStart = inputText.selectionStart
        if (selectionStart == 0) {
            inputText.text.insert(selectionStart, results?.get(0))
        } else {
            inputText.text.insert(selectionStart, " " + results!![0])
        }
    }

    private fun initTextToSpeech() {
        // The engine initializes asynchronously, so the language and pitch can only be set inside
        // this callback, once the engine reports SUCCESS.
        speechEngine = TextToSpeech(this) { engineStatus ->
            if (engineStatus == TextToSpeech.SUCCESS) {
                val locale = Locale.forLanguageTag("hin")
                speechEngine.language = locale
                speechEngine.setPitch(1.0f)
                ttsReady = true
            } else {
                ttsReady = false
            }
        }
    }

    private fun restoreSavedText() {
        // sharedPreferences is first assigned here, so this method must run in onCreate before the
        // text size dialog or onStop touch the preferences.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        inputText.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            sharedPreferences.getInt(
                "text_size",
                20
            ).toFloat()
        )
        inputText.setText(sharedPreferences.getString("last_text", ""))
        // Moves the cursor to the end of the restored text, so dictated or typed text is appended
        // after it rather than at the start.
        if (inputText.length() > 0) {
            inputText.setSelection(inputText.length())
        }
        // Routes touches on the text field to onTouch, which hides the bottom controls as soon as
        // the finger lifts.
        inputText.setOnTouchListener(this)

        // Tied to this activity's lifecycle; the views it toggles are already bound by onCreate
        // before this method is called.
        KeyboardObserver.state().observe(this) { state ->
            if (state == PanelState.OPEN) {
                micButton.visibility = View.GONE
                optionsLayout.visibility = View.GONE
                spaceView.visibility = View.GONE
            } else {
                micButton.visibility = View.VISIBLE
                optionsLayout.visibility = View.VISIBLE
                spaceView.visibility = View.VISIBLE
            }
        }
        KeyboardUtils.register(this)
    }

    private fun initializeMobileAds() {
        // The initialization callback is where ad loading starts, so neither the banner nor the
        // interstitial is requested before the SDK is ready.
        MobileAds.initialize(this) { initializationStatus ->
            val adapterStatusMap = initializationStatus.adapterStatusMap
            // Logs each mediation adapter's description and latency for debugging only; nothing
            // below depends on this loop.
            for (adapterClass in adapterStatusMap.keys) {
                val status = adapterStatusMap[adapterClass]
                Log.d(
                    "MyApp",
                    String.format(
                        "Adapter name: %s, Description: %s, Latency: %d",
                        adapterClass, status!!.description, status.latency
                    )
                )
            }
            adView.loadAd(AdRequest.Builder().build())
            loadInterstitialAd()
        }
    }

    private fun loadInterstitialAd() {
        // Marked as loading before the request so that handler taps during the request do not
        // start a second load.
        adLoading = true
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this,
            getString(R.string.interstitial_id),
            adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(logTag, adError.toString())
                    interstitialAd = null
                    adLoading = false
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    Log.d(logTag, "Ad was loaded.")
                    Log.d(
                        logTag,
                        "Ad adapter class name:" + ad.responseInfo.mediationAdapterClassName
                    )
                    interstitialAd = ad
                    adLoading = false
                }
            }
        )
    }

    private fun shareApp() {
        firebaseAnalytics.logEvent("share_app", null)
        val text = getString(R.string.share_msg) +
                " https://play.google.com/store/apps/details?id=in.taltavo.hindi"
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.type = "text/plain"
        // A null chooser title leaves the system's default share sheet title.
        startActivity(Intent.createChooser(intent, null))
    }

    /**
     * Does nothing when no ad is loaded; otherwise it installs callbacks that clear the used ad
     * and start loading the next one, whether it was dismissed or failed to show.
     */
    private fun showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.d(logTag, "Ad was dismissed.")
                    interstitialAd = null
                    loadInterstitialAd()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d(logTag, "Ad failed to show.")
                    interstitialAd = null
                    loadInterstitialAd()
                }
            }
            interstitialAd?.show(this)
        }
    }

    /**
     * Picks the haptic by API level: a predefined click from Android Q, a 50 ms one-shot from
     * Android O, and the deprecated millisecond call on older versions.
     */
    private fun vibrateKeyPress() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var vibrationEffect: VibrationEffect
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                vibrationEffect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
            } else {
                vibrationEffect = VibrationEffect.createOneShot(
                    50,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            }
            vibrator.vibrate(vibrationEffect)
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(50)
        }
    }

    fun clearText(view: View) {
        firebaseAnalytics.logEvent("clear_text", null)
        speechEngine.stop()
        vibrateKeyPress()
        inputText.text.clear()
        // When idle with no ad, only a new load starts; otherwise the show is posted 500 ms later,
        // and showInterstitialAd then skips if the ad is still loading and the field is null.
        if (!adLoading && interstitialAd == null) {
            loadInterstitialAd()
        } else {
            Handler(Looper.getMainLooper()).postDelayed({
                showInterstitialAd()
            }, 500L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Diagonal in inches is the root of the summed squares of width and height divided by the
        // dpi; for example 1080x2400 px at 440 dpi gives about 2.45 and 5.45, so roughly 5.98
        // inches and the full layout.
        val screenInches: Double
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android R the window bounds and a single densityDpi are used for both axes,
            // whereas the older path divides by the separate xdpi and ydpi.
            val windowMetrics = windowManager.currentWindowMetrics
            val densityDPI = resources.configuration.densityDpi
            val screenWidth = windowMetrics.bounds.width()
            val screenHeight = windowMetrics.bounds.height()
            screenInches = sqrt(
                (screenWidth.toDouble() / densityDPI).pow(2.0) +
                        (screenHeight.toDouble() / densityDPI).pow(2.0)
            )
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getMetrics(metrics)
            screenInches = sqrt(
                (metrics.widthPixels / metrics.xdpi).toDouble().pow(2.0) +
                        (metrics.heightPixels / metrics.ydpi).toDouble().pow(2.0)
            )
        }
        Log.d("debug", "Screen inches : $screenInches")

        adView = AdView(this)
        adView.adUnitId = getString(R.string.banner_id)
        val adSize: AdSize
        // Screens of 5 inches or less get the compact layout and a 50 dp banner; larger ones get a
        // 100 dp banner.
        if (screenInches <= 5.0) {
            setContentView(R.layout.activity_main_compact)
            adSize = AdSize(AdSize.FULL_WIDTH, 50)
        } else {
            setContentView(R.layout.activity_main)
            adSize = AdSize(AdSize.FULL_WIDTH, 100)
        }
        // The size must be set on the AdView before any ad is loaded into it, which happens only
        // later in initializeMobileAds.
        adView.setAdSize(adSize)

        adViewContainer = findViewById(R.id.adViewContainer)
        inputText = findViewById(R.id.inputText)
        optionsLayout = findViewById(R.id.optionsLayout)
        micButton = findViewById(R.id.micButton)
        spaceView = findViewById(R.id.spaceView)
        // The AdView is created in code rather than in the layout, so it is added to the container
        // after the layout has been inflated.
        adViewContainer.addView(adView)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager =
                getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            getSystemService(VIBRATOR_SERVICE) as Vibrator
        }
        // Views and the vibrator must be bound first: restoreSavedText uses the views, and the
        // keyboard observer toggles them.
        initTextToSpeech()
        restoreSavedText()

        // Gather the user's consent; the Mobile Ads SDK is initialized once ads may be requested.
        consentManager = ConsentManager.getInstance(this)
        // The callback runs after consent gathering ends, whether or not it failed.
        consentManager.gatherConsent(this) { consentError ->
            if (consentError != null) {
                // Consent gathering failed.
                Log.w(logTag, "${consentError.errorCode}: ${consentError.message}")
            }

            // Initialize the Mobile Ads SDK whenever ads may be requested, even after a failure.
            if (consentManager.canRequestAds) {
                initializeMobileAds()
            }
        }
        // Consent obtained in a previous session may already allow requesting ads.
        if (consentManager.canRequestAds) {
            initializeMobileAds()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the engine's service connection; the next activity instance creates a new
        // engine.
        speechEngine.shutdown()
    }

    override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
        // Any menu item counts as activity, so a missing interstitial is requested here before the
        // item is handled.
        if (!adLoading && interstitialAd == null) {
            loadInterstitialAd()
        }
        return when (menuItem?.itemId) {
            R.id.textSize -> {
                showTextSizeDialog()
                true
            }
            R.id.shareApp -> {
                shareApp()
                true
            }
            R.id.consent -> {
                // Errors from the privacy options form are shown as a short toast; the item is
                // still reported as handled.
                consentManager.showPrivacyOptionsForm(this) { formError ->
                    if (formError != null) {
                        Toast.makeText(this, formError.message, Toast.LENGTH_SHORT).show()
                    }
                }
                true
            }
            else -> false
        }
    }

    override fun onStart() {
        super.onStart()
        // Retries engine setup when returning to the foreground, e.g. after the user installed a
        // speech engine from the store page. The failed engine is shut down first to release its
        // service binding.
        if (!ttsReady) {
            speechEngine.shutdown()
            initTextToSpeech()
        }
    }

    /**
     * Saving here, rather than in onDestroy, keeps the text even if the process is later killed in
     * the background; surrounding whitespace is trimmed.
     */
    override fun onStop() {
        super.onStop()
        sharedPreferences.edit()
            .putString("last_text", inputText.text.toString().trim())
            .apply()
        // Stops any ongoing speech when the screen leaves the foreground.
        speechEngine.stop()
    }

    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        motionEvent?.let {
            // Acts only on the finger lifting while the keyboard is hidden, which is the moment
            // the keyboard is about to open, so the controls are hidden at once instead of waiting
            // for the keyboard observer.
            if (!KeyboardUtils.isKeyboardVisible(this) && motionEvent.action
                == MotionEvent.ACTION_UP
            ) {
                micButton.visibility = View.GONE
                optionsLayout.visibility = View.GONE
                spaceView.visibility = View.GONE
                KeyboardUtils.hideKeyboard(this, inputText)
                // Reports the touch as a click, since a touch listener that handles touches is
                // expected to call performClick for accessibility.
                inputText.performClick()
            }
        }
        // Returning false lets the EditText still handle the touch itself, placing the cursor and
        // focusing.
        return false
    }

    fun shareText(view: View) {
        firebaseAnalytics.logEvent("share_text", null)
        if (!adLoading && interstitialAd == null) {
            loadInterstitialAd()
        }
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, inputText.text.toString())
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, null))
    }

    fun showMenu(view: View) {
        firebaseAnalytics.logEvent("more_options", null)
        val popupMenu = PopupMenu(this, view)
        popupMenu.setOnMenuItemClickListener(this)
        popupMenu.inflate(R.menu.menu_main)
        val item = popupMenu.menu.findItem(R.id.consent)
        // The privacy options item is shown only when the consent manager reports that privacy
        // options are required.
        item.isVisible = consentManager.isPrivacyOptionsRequired
        popupMenu.show()
    }

    fun speechToText(view: View) {
        firebaseAnalytics.logEvent("speech_to_text", null)
        if (!adLoading && interstitialAd == null) {
            loadInterstitialAd()
        }
        // Stops any ongoing speech so the recognizer does not hear the app's own voice.
        speechEngine.stop()
        // When no recognition service is available, a dialog offers the store page of the Google
        // app instead; the market URI is tried first, falling back to the web page when no store
        // app handles it.
        if (SpeechRecognizer.isRecognitionAvailable(this)) {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            val languageTag = "hi-IN"
            intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                languageTag
            )
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag)
            intent.putExtra(
                RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE,
                languageTag
            )
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak))
            speechLauncher.launch(intent)
        } else {
            // Speech recognition is not available
            val dialog = AlertDialog.Builder(this)
            dialog.setMessage(getString(R.string.enable_google_app))
            dialog.setPositiveButton(getString(R.string.open_settings)) { dialogInterface, _ ->
                dialogInterface.dismiss()
                // Open the Google app's store page, falling back to the web page
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.googlequicksearchbox")
                        )
                    )
                } catch (exception: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "https://play.google.com/store/apps/details?id=" +
                                        "com.google.android.googlequicksearchbox"
                            )
                        )
                    )
                }
            }
            dialog.setNegativeButton(
                getString(R.string.cancel)
            ) { dialogInterface, _ -> dialogInterface.dismiss() }
            dialog.create().show()
        }
    }

    fun textToSpeech(view: View) {
        if (!adLoading && interstitialAd == null) {
            loadInterstitialAd()
        }
        firebaseAnalytics.logEvent("text_to_speech", null)
        // QUEUE_FLUSH drops any utterance still queued or playing, so a second tap restarts speech
        // from the beginning of the current text.
        val result =
            speechEngine.speak(inputText.text.toString(), TextToSpeech.QUEUE_FLUSH, null, null)
        // A failed speak marks the engine as not ready, so onStart recreates it when the user
        // returns, for example after installing a speech engine from the offered store page.
        if (result != TextToSpeech.SUCCESS) {
            ttsReady = false
            val dialog = AlertDialog.Builder(this)
            dialog.setMessage(getString(R.string.enable_tts))
            dialog.setPositiveButton(getString(R.string.install_tts)) { dialogInterface, _ ->
                dialogInterface.dismiss()
                // Open the Google Text-to-Speech store page, falling back to the web page
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.tts")
                        )
                    )
                } catch (exception: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "https://play.google.com/store/apps/details?id=" +
                                        "com.google.android.tts"
                            )
                        )
                    )
                }
            }
            dialog.setNegativeButton(
                getString(R.string.cancel)
            ) { dialogInterface, _ -> dialogInterface.dismiss() }
            dialog.create().show()
        }
    }
}
