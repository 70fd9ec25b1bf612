/*
 * Robolectric layout tests of the main screen. They skip the sign-in gate by setting AppContent
 * straight onto the started activity with its own AiChatViewModel. The setup waits until the view
 * model reports ready and the chat tab shows. Each test then reads bounds or taps buttons through
 * the ScreenSteps helpers, and teardown takes the activity through pause, stop and destroy.
 */
package com.norletro.ai

import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.norletro.ai.screen.AiChatViewModel
import com.norletro.ai.screen.style.AiChatTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/**
 * The main screen past the sign-in gate, as MainScreen draws it once signed in: MainActivity's own
 * AppContent with the activity's view model, on a phone-sized window, frames stepped.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainScreenTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var viewModel: AiChatViewModel

    @Before
    fun showMainScreen() {
        // Must come before the activity is built, or its view model would get an earlier test's
        // Application.
        forgetViewModelFactory()
        resumeComposeDispatcher()
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        viewModel = ViewModelProvider(activity)[AiChatViewModel::class.java]
        // Replaces the activity's content, so the chat page appears whether or not a user is
        // signed in.
        activity.setContent {
            val state by viewModel.uiState.collectAsState()
            AiChatTheme(state.themeMode, state.colorStyle) { activity.AppContent(state, viewModel, MainActivity.PAGE_CHAT) }
        }
        assertTrue(stepUntil { viewModel.uiState.value.isReady && "对话" in texts() })
        // Half a second more of frames lets the layout settle before bounds are read.
        stepUntil(500) { false }
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    // The compact chat keeps its input wholly above the bottom bar that it draws over its bottom edge.
    @Test
    fun chatInputStaysAboveTheBottomBar() {
        // The first node that accepts text is taken as the chat input.
        val input = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }.boundsInRoot
        // The clickable node carrying the chat tab's label, not any other node with the same
        // words.
        val tab = nodes().first { "对话" in labels(it) && it.config.getOrNull(SemanticsActions.OnClick) != null }.boundsInRoot
        assertTrue("input $input, bar tab $tab", input.bottom <= tab.top)
    }

    // From the default "system" on a light system the moon offers dark, and a tap gives dark; the
    // sun then offers light, and a tap gives light.
    @Test
    fun themeButtonSwitchesToWhatItsLabelSays() {
        viewModel.onThemeModeChange("system")
        // Gives the recomposition 100 ms of frames before the button's label is read.
        stepUntil(100) { false }
        click("切换到深色模式")
        assertEquals("dark", viewModel.uiState.value.themeMode)
        click("切换到浅色模式")
        assertEquals("light", viewModel.uiState.value.themeMode)
    }
}
