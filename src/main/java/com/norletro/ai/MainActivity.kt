/*
 * Hosts the app's single Compose screen and owns window-level behavior: locale, refresh rate,
 * edge-to-edge and immersive bars, double-back exit, and lifecycle cleanup. The stored language
 * code is read in attachBaseContext to wrap the base context in a localized one, and applyLanguage
 * writes a new code and recreates the activity so that path runs again. onCreate records a launch,
 * installs the back callback, then composes three view models whose state drives update checks,
 * downloads, language application and theming through MainScreen. The composition writes back into
 * the activity through appUpdateViewModel, and the back handler reads the public fields
 * isDrawerOpen and closeDrawerCallback. Leaving the screen exits any active chat room in onStop
 * and onDestroy, and a finishing activity with a user loaded from CloudAuthStore runs
 * onDestroyCleanup on a background thread.
 */
package com.norletro.ai

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norletro.ai.announcement.AnnouncementViewModel
import com.norletro.ai.chat.RoomChatSession
import com.norletro.ai.auth.CloudAuthStore
import com.norletro.ai.screen.AiChatUiState
import com.norletro.ai.screen.AiChatViewModel
import com.norletro.ai.screen.style.AiChatTheme
import com.norletro.ai.update.AppUpdateViewModel
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

class MainActivity : ComponentActivity() {
    /**
     * Main-thread handler that runs the delayed reset of backPressedTime; a confirmed exit and
     * onDestroy remove the pending reset from it.
     */
    private val doubleBackHandler = Handler(Looper.getMainLooper())
    /**
     * Time of the last unconfirmed back press, or 0 when none is pending; 0 makes the next press
     * start a new window, because now minus 0 far exceeds 2000 ms.
     */
    private var backPressedTime: Long = 0
    /**
     * The reset posted by the last back press, kept so it can be cancelled.
     */
    private var backRunnable: Runnable? = null
    /**
     * Set by the composition's SideEffect and null until the first composition has run, so
     * onResume's safe call skips the pending-install check before then.
     */
    private var appUpdateViewModel: AppUpdateViewModel? = null
    /**
     * While isDrawerOpen is true, the back handler calls this instead of counting the press toward
     * exit.
     */
    var closeDrawerCallback: (() -> Unit)? = null
    var isDrawerOpen = false
    /**
     * Language code read from preferences in onCreate; empty until then.
     */
    var appliedLanguageCode: String = ""

    companion object {
        private const val APP_STATE_NAME = "app_state"
        private const val KEY_LANGUAGE_CODE = "language_code"
        private const val EXIT_CONFIRM_INTERVAL_MS = 2000L
        /**
         * Fallback when no code is stored; localeFromLanguageCode maps it, like any code other
         * than en and ru, to Simplified Chinese.
         */
        private const val DEFAULT_LANGUAGE_CODE = "zh"
        /**
         * Intent extra naming the page to open first; requestedInitialPage accepts only the five
         * PAGE_ values below.
         */
        const val EXTRA_INITIAL_PAGE = "main.extra.INITIAL_PAGE"
        const val PAGE_CHAT = "chat"
        const val PAGE_DRAWING = "drawing"
        const val PAGE_OTHER = "other"
        const val PAGE_STATS = "stats"
        const val PAGE_SETTINGS = "settings"
    }

    override fun attachBaseContext(newBase: Context) {
        // Runs before onCreate and again on each recreate, so a code saved by applyLanguage takes
        // effect here; a missing or null value falls back to zh.
        val languageCode = newBase
            .getSharedPreferences(APP_STATE_NAME, MODE_PRIVATE)
            .getString(KEY_LANGUAGE_CODE, DEFAULT_LANGUAGE_CODE)
            ?: DEFAULT_LANGUAGE_CODE
        super.attachBaseContext(createLocalizedContext(newBase, languageCode))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureHighRefreshRate()
        AppUsageRegistry.touch(this)
        // Registered with this activity as lifecycle owner, so the callback is active only while
        // the activity is started.
        setupBackDispatcher()
        appliedLanguageCode = getStoredLanguageCode()

        setContent {
            // These view models are scoped to the activity, so they outlive the recreate triggered
            // by applyLanguage.
            val viewModel = viewModel<AiChatViewModel>()
            val updateViewModel = viewModel<AppUpdateViewModel>()
            val announcementViewModel = viewModel<AnnouncementViewModel>()
            // Collection pauses below STARTED; the State objects themselves are passed down so
            // readers recompose on change.
            val uiState = viewModel.uiState.collectAsStateWithLifecycle()
            val updateUiState = updateViewModel.uiState.collectAsStateWithLifecycle()
            val announcementUiState = announcementViewModel.uiState.collectAsStateWithLifecycle()
            // Runs after each successful composition, publishing the view model to the field
            // onResume uses.
            SideEffect {
                appUpdateViewModel = updateViewModel
            }

            // Keyed on Unit, so the check runs once per composition and not on recomposition; a
            // recreate starts a new composition and checks again.
            LaunchedEffect(Unit) {
                checkForUpdate(updateViewModel)
            }

            // Restarts whenever downloadState changes, cancelling the previous run of
            // downloadUpdate.
            LaunchedEffect(updateUiState.value.downloadState) {
                downloadUpdate(updateViewModel, this@MainActivity, updateUiState)
            }

            // Re-runs when the settings finish loading or the language code in the UI state
            // changes.
            LaunchedEffect(uiState.value.isReady, uiState.value.languageCode) {
                applyStoredLanguage(this@MainActivity, uiState)
            }

            // Theme mode and color style from the UI state wrap the whole screen, so changing
            // either recomposes MainScreen under the new theme.
            AiChatTheme(
                themeMode = uiState.value.themeMode,
                colorStyle = uiState.value.colorStyle,
            ) {
                MainScreen(
                    activity = this@MainActivity,
                    uiState = uiState,
                    announcementViewModel = announcementViewModel,
                    viewModel = viewModel,
                    updateViewModel = updateViewModel,
                    updateUiState = updateUiState,
                    announcementUiState = announcementUiState,
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        configureHighRefreshRate()
        // Gives the update view model a chance to continue a pending install each time the
        // activity returns to the foreground.
        appUpdateViewModel?.continuePendingInstall(this)
    }

    override fun onStop() {
        // Exits the active chat room whenever the activity stops, before the superclass stop runs.
        RoomChatSession.exitActiveRoom()
        super.onStop()
    }

    /**
     * Picks the mode with the highest refresh rate. It is reapplied in onResume, and it does
     * nothing when there is no display or no mode list. The window manager's display works from
     * API 26, and also under the language context from attachBaseContext, which has no display.
     */
    private fun configureHighRefreshRate() {
        @Suppress("DEPRECATION")
        val display = windowManager.defaultDisplay ?: return
        // On a tie the first such mode in the list wins; with modes at 60, 90 and 120 Hz the 120
        // Hz mode is chosen.
        val bestMode = display.supportedModes
            ?.maxByOrNull { mode -> mode.refreshRate }
            ?: return

        // The attributes object is changed and then assigned back, because the window applies new
        // attributes through the setter.
        val params = window.attributes
        params.preferredDisplayModeId = bestMode.modeId
        params.preferredRefreshRate = bestMode.refreshRate
        window.attributes = params
    }

    @Composable
    @Suppress("LongParameterList", "LongMethod", "CyclomaticComplexMethod")
    fun AppContent(
        uiState: AiChatUiState,
        viewModel: AiChatViewModel,
        initialPage: String,
    ) {
        val context = LocalContext.current
        // Resolved during composition so the system bars follow the current theme background.
        val backgroundColorInt = MaterialTheme.colorScheme.background.toArgb()
        // Strings are resolved here, through the localized context, and passed down as plain
        // values.
        val defaultSessionTitle = stringResource(R.string.session_default_title)
        val newSessionToast = stringResource(R.string.new_session_toast)
        val deleteSessionDone = stringResource(R.string.delete_session_done)
        val deleteAllSessionsDone = stringResource(R.string.delete_all_sessions_done)
        val saveSuccess = stringResource(R.string.save_success)
        val renameDone = stringResource(R.string.rename_done)
        val switchProviderDone = stringResource(R.string.switch_provider_done)
        val newProviderDone = stringResource(R.string.new_provider_done)
        val importApkDone = stringResource(R.string.import_apk_done)

        // Runs after every successful recomposition, so a theme change reapplies edge-to-edge with
        // the new background color for both bars.
        SideEffect {
            enableEdgeToEdge(
                statusBarStyle = SystemBarStyle.auto(
                    backgroundColorInt,
                    backgroundColorInt,
                ),
                navigationBarStyle = SystemBarStyle.auto(
                    backgroundColorInt,
                    backgroundColorInt,
                ),
            )
            // Lets content draw behind the system bars; insets are left to the content.
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }

        // A stored immersive mode is applied once the settings are read; afterwards the toggle applies it.
        LaunchedEffect(uiState.isReady) {
            if (uiState.isImmersiveMode) applyWindowPresentation(true, backgroundColorInt)
        }

        Surface(modifier = Modifier.fillMaxSize()) {
            // Receives the resolved strings, the Surface scope as this, the background color and
            // the initial page; its result is invoked immediately.
            AppContentBody(
                uiState,
                context,
                viewModel,
                newSessionToast,
                defaultSessionTitle,
                deleteSessionDone,
                deleteAllSessionsDone,
                saveSuccess,
                this,
                renameDone,
                switchProviderDone,
                newProviderDone,
                backgroundColorInt,
                importApkDone,
                initialPage,
            )()
        }
    }

    internal fun requestedInitialPage(): String {
        // A null intent or missing extra gives null, which is not in the set, so chat is used;
        // stats returns stats, while an unknown value such as home returns chat.
        val requestedPage = intent?.getStringExtra(EXTRA_INITIAL_PAGE)
        return requestedPage.takeIf {
            it in setOf(PAGE_CHAT, PAGE_DRAWING, PAGE_OTHER, PAGE_STATS, PAGE_SETTINGS)
        } ?: PAGE_CHAT
    }

    internal fun applyLanguage(languageCode: String) {
        // apply() updates the in-memory preferences at once, so the attachBaseContext run by
        // recreate() already reads the new code.
        getSharedPreferences(APP_STATE_NAME, MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE_CODE, languageCode)
            .apply()
        // Recreating reruns attachBaseContext and onCreate; isFinishing stays false, so onDestroy
        // skips the session cleanup.
        recreate()
    }

    private fun getStoredLanguageCode(): String {
        // Same read and zh fallback as attachBaseContext, done on the activity's own preferences.
        return getSharedPreferences(APP_STATE_NAME, MODE_PRIVATE)
            .getString(KEY_LANGUAGE_CODE, DEFAULT_LANGUAGE_CODE)
            ?: DEFAULT_LANGUAGE_CODE
    }

    private fun setupBackDispatcher() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleBackPressed()
                }
            },
        )
    }

    private fun handleBackPressed() {
        // An open drawer consumes the press: it is closed, and the exit window is neither started
        // nor checked.
        if (isDrawerOpen) {
            closeDrawerCallback?.invoke()
            isDrawerOpen = false
            return
        }

        val now = System.currentTimeMillis()
        // Example: a first press at 10000 ms stores 10000 and posts a reset for 12000; a second
        // press at 11500 gives 1500, below 2000, so the pending reset is removed and the activity
        // finishes.
        if (now - backPressedTime < EXIT_CONFIRM_INTERVAL_MS) {
            backRunnable?.let { r -> doubleBackHandler.removeCallbacks(r) }
            finish()
            return
        }

        // Otherwise a new window starts: the time is stored, the hint is shown, and a reset posted
        // for 2000 ms later clears backPressedTime, after which a press starts over.
        backPressedTime = now
        toast(this, getString(R.string.press_again_exit))
        backRunnable = Runnable { backPressedTime = 0L }
        doubleBackHandler.postDelayed(backRunnable!!, EXIT_CONFIRM_INTERVAL_MS)
    }

    /**
     * 沉浸式显示时隐藏状态栏和导航栏，滑动时临时显示；
     * 否则使用透明状态栏和指定颜色的导航栏。
     */
    internal fun applyWindowPresentation(immersive: Boolean, navigationBarColor: Int) {
        // The status bar is always transparent; only the navigation bar takes the given color.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(navigationBarColor, navigationBarColor),
        )
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // On API 28 and up, short-edges cutout mode lets the layout extend into a display cutout
        // along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val params = window.attributes
            params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = params
        }

        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Colors are also set on the window directly; the navigation bar goes transparent while
        // the bars are hidden.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = when {
            immersive -> Color.TRANSPARENT
            else -> navigationBarColor
        }
        // On API 29 and up, turning off contrast enforcement stops the system from drawing a scrim
        // behind the transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }

        // Both the deprecated visibility flags and the insets controller are set; the controller
        // hides both bars and lets a swipe reveal them for a moment.
        if (immersive) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        } else {
            // Keeps the flags that lay content out behind the bars but drops the hide flags, then
            // shows both bars.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
            controller.show(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        }
    }

    override fun onDestroy() {
        // Exits the room here as well, and cancels any pending back-press reset so it never runs
        // after destruction.
        RoomChatSession.exitActiveRoom()
        backRunnable?.let { doubleBackHandler.removeCallbacks(it) }
        // Cleanup runs only when the activity is truly finishing, not on a recreate, and only if a
        // user is loaded.
        if (isFinishing) {
            CloudAuthStore.loadUser(this)?.let { session ->
                thread {
                    runCatching {
                        runBlocking {
                            onDestroyCleanup(session)
                        }
                    }
                }
            }
        }
        super.onDestroy()
    }
}

/**
 * A context whose resources use the given language; the activity and the view model's texts both
 * go through it.
 */
internal fun createLocalizedContext(base: Context, languageCode: String): Context {
    // Copies the current configuration so the base context's own configuration stays unchanged.
    val configuration = Configuration(base.resources.configuration)
    configuration.setLocale(localeFromLanguageCode(languageCode))
    // Returns a new context whose resources resolve strings and formats for that locale.
    return base.createConfigurationContext(configuration)
}

private fun localeFromLanguageCode(languageCode: String): Locale {
    // Example: en gives English, ru gives Russian, and zh or any other code gives Simplified
    // Chinese.
    return when (languageCode) {
        "en" -> Locale.ENGLISH
        "ru" -> Locale.forLanguageTag("ru")
        else -> Locale.SIMPLIFIED_CHINESE
    }
}

internal fun toast(context: Context, message: String) {
    // Short-duration toast; the back handler uses it for the exit hint.
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
