package com.norletro.ai

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.norletro.ai.auth.CloudAuthStore
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
        CloudAuthStore.clearUser()
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView.rootView
        assertTrue(stepUntil { texts(root).containsAll(listOf("Welcome to", "登录", "注册")) })
        val user = System.getProperty("start.user").orEmpty()
        if (user.isBlank()) return save(root, "target/start-screen.png")

        val password = System.getProperty("start.password").orEmpty()
        setText(root, "用户名", user)
        setText(root, "密码", password)
        click(root, "登录  →")
        stepUntil(10_000) { signedIn(root) || "登录  →" in texts(root) }
        if (!signedIn(root)) {
            click(root, "注册")
            stepUntil { nodes(root).any { "昵称" in labels(it) } }
            setText(root, "昵称", user)
            setText(root, "确认密码", password)
            nodes(root).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
                .config[SemanticsActions.OnClick].action?.invoke()
            stepUntil { false }
            click(root, "注册  →")
        }
        assertTrue(texts(root).toString(), stepUntil(20_000) { signedIn(root) })
        stepUntil(1_000) { false }
        save(root, "target/main-screen.png")
    }

    /** The main screen is up once the chat page and its bottom bar's tab show. */
    private fun signedIn(root: View) = texts(root).containsAll(listOf("输入消息", "对话"))

    /** Steps 16 ms frames on the main looper until [done] holds or [timeoutMs] of real time passes. */
    private fun stepUntil(timeoutMs: Long = 2_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (done()) return true
            Thread.sleep(5)
        }
        return false
    }

    private fun save(root: View, path: String) {
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun setText(root: View, label: String, value: String) {
        nodes(root).first { label in labels(it) && it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        stepUntil(100) { false }
    }

    private fun click(root: View, text: String) {
        nodes(root).first { text in labels(it) && it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action?.invoke()
        stepUntil(500) { false }
    }

    private fun labels(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun nodes(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> all(view.semanticsOwner.rootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun texts(view: View): List<String> = nodes(view).flatMap { labels(it) }

    @Test
    fun backTwiceExits() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(activity.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
