/*
 * Helpers that let screen tests step a paused Choreographer and find, read, type into and click
 * Compose nodes by their text. Two more reflectively reset static state that Robolectric does not
 * reset between tests. Each lookup walks every window root again, so it sees dialogs and the
 * latest layout. setText and click run a short burst of frames afterwards, so the change has drawn
 * before the next lookup.
 */
package com.norletro.ai

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf

/**
 * Frame stepping and the merged semantics tree of every Compose root in every window (dialogs are
 * windows of their own), for screen tests run with the Choreographer paused.
 */

/** Steps 16 ms frames on the main looper until [done] holds or [timeoutMs] of real time passes. */
internal fun stepUntil(timeoutMs: Long = 2_000, done: () -> Boolean): Boolean {
    // The timeout counts wall-clock time, not looper time.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // Advances the paused main looper's clock by one frame and runs whatever falls due, frame
        // callbacks included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // done is only checked after a step, so even a condition that already holds costs one
        // frame.
        if (done()) return true
        // The pause gives work off the main thread time to post its results.
        Thread.sleep(5)
    }
    return false
}

/** A node's texts and content descriptions. */
internal fun labels(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/**
 * Every root view registered with the window manager, so each dialog window is searched too.
 */
internal fun nodes(): List<SemanticsNode> =
    WindowManagerGlobal.getInstance().viewRootNames.flatMap { nodes(WindowManagerGlobal.getInstance().getRootView(it)) }

/** Lays each root out first: the host lays new positions out on draw, which no test runs. */
private fun nodes(view: View): List<SemanticsNode> = when (view) {
    is ViewRootForTest -> view.measureAndLayoutForTest().let { allNodes(view.semanticsOwner.rootSemanticsNode) }
    is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Pre-order: a node comes before its children.
 */
private fun allNodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { allNodes(it) }

internal fun texts(): List<String> = nodes().flatMap { labels(it) }

internal fun setText(label: String, value: String) {
    // first throws if no node has both the label and a text action.
    nodes().first { label in labels(it) && it.config.getOrNull(SemanticsActions.SetText) != null }
        .config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
    stepUntil(100) { false }
}

/** Clicks the node whose text or content description is [text], then lets 500 ms of frames run. */
internal fun click(text: String) {
    nodes().first { text in labels(it) && it.config.getOrNull(SemanticsActions.OnClick) != null }
        .config[SemanticsActions.OnClick].action?.invoke()
    stepUntil(500) { false }
}

/**
 * Robolectric gives every test a new Application, but lifecycle keeps the first one it is handed in
 * a static AndroidViewModelFactory, and later view models of the sandbox would get that stale one.
 */
internal fun forgetViewModelFactory() {
    // Nulls the private static instance field by reflection, which needs isAccessible because the
    // field is not public.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }
        .set(null, null)
}

/**
 * Compose's main dispatcher is static in the sandbox. A dispatch or frame that it asked for as an
 * earlier test ended was dropped when Robolectric cleared the main looper, and it would wait for it
 * forever; running its queued work and frame callbacks here clears those requests. Call it before a
 * test that needs Compose to recompose.
 */
internal fun resumeComposeDispatcher() {
    // Looks up the running AndroidUiDispatcher from Main's context, then calls both of its private
    // methods by reflection.
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    AndroidUiDispatcher::class.java.getDeclaredMethod("performTrampolineDispatch")
        .apply { isAccessible = true }.invoke(dispatcher)
    AndroidUiDispatcher::class.java.getDeclaredMethod("performFrameDispatch", Long::class.java)
        .apply { isAccessible = true }.invoke(dispatcher, System.nanoTime())
}
