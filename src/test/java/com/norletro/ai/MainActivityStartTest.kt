/*
 * Robolectric start-up tests for MainActivity that drive the app only through its semantics tree,
 * using the stepping and lookup helpers of ScreenSteps. One test walks from an empty store to the
 * sign-in gate and, when asked, through sign-in or registration to the main screen. The other
 * checks that back must be pressed twice to leave.
 */
package com.norletro.ai

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.norletro.ai.auth.CloudAuthStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app as Android would, with the Choreographer paused and frames stepped. With no saved
 * user it expects the sign-in gate and saves it as target/start-screen.png. Given the system
 * properties start.user and start.password (and the stand-ins' JVM flags), it signs in through the
 * gate's own fields, registering the user when the sign-in service does not know it, and saves the
 * main screen as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityStartTest {
    @Test
    fun startsAtTheSignInGate() {
        // No saved user, so the activity must open at the sign-in gate.
        CloudAuthStore.clearUser()
        // Clears Compose work left pending by an earlier test before the Choreographer is paused,
        // or the first frames would never arrive.
        resumeComposeDispatcher()
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView.rootView
        assertTrue(stepUntil { texts().containsAll(listOf("Welcome to", "登录", "注册")) })
        val user = System.getProperty("start.user").orEmpty()
        if (user.isBlank()) return save(root, "target/start-screen.png")

        val password = System.getProperty("start.password").orEmpty()
        setText("用户名", user)
        setText("密码", password)
        click("登录  →")
        // Stops after at most 10 s, as soon as the main screen shows or the login button is among
        // the texts.
        stepUntil(10_000) { signedIn() || "登录  →" in texts() }
        // Still not signed in: registers the same user name and password through the register form
        // instead.
        if (!signedIn()) {
            click("注册")
            stepUntil { nodes().any { "昵称" in labels(it) } }
            setText("昵称", user)
            setText("确认密码", password)
            // Clicks the first node that has a toggle state before the form is submitted.
            nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
                .config[SemanticsActions.OnClick].action?.invoke()
            // A condition that never holds just runs the full 2 s of frames.
            stepUntil { false }
            click("注册  →")
        }
        // On failure the message lists every text on screen.
        assertTrue(texts().toString(), stepUntil(20_000) { signedIn() })
        stepUntil(1_000) { false }
        save(root, "target/main-screen.png")
    }

    /** The main screen is up once the chat page and its bottom bar's tab show. */
    private fun signedIn() = texts().containsAll(listOf("输入消息", "对话"))

    private fun save(root: View, path: String) {
        // The bitmap matches the root's laid-out size; PNG is lossless, so the quality of 100 has
        // no effect.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun backTwiceExits() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onBackPressedDispatcher.onBackPressed()
        // The first back only shows the press-again toast and keeps the activity running; the
        // second finishes it.
        assertEquals(activity.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
