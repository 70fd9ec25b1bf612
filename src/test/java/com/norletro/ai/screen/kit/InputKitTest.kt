/*
 * Renders two input-area composables in a Robolectric `ComponentActivity` and drives them through
 * the shared helpers `stepUntil`, `texts`, `click` and `setText`. Setup resumes the Compose
 * dispatcher and pauses the choreographer, so the tests step frames themselves. Teardown takes the
 * activity through pause, stop and destroy.
 */
package com.norletro.ai.screen.kit

import android.app.AppOpsManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.norletro.ai.R
import com.norletro.ai.click
import com.norletro.ai.model.ChatAttachment
import com.norletro.ai.resumeComposeDispatcher
import com.norletro.ai.setText
import com.norletro.ai.stepUntil
import com.norletro.ai.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class InputKitTest {
    private lateinit var controller: org.robolectric.android.controller.ActivityController<ComponentActivity>

    @Before
    fun start() {
        resumeComposeDispatcher()
        ShadowChoreographer.setPaused(true)
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
    }

    @Test
    fun pendingAttachmentShowsAndItsRemoveButtonNamesIt() {
        // Records what the remove callback receives.
        var removed = ""
        controller.get().setContent {
            ChatInputBar(
                input = "", pendingAttachments = listOf(ChatAttachment(id = "a1", name = "notes.txt")), isSending = false,
                onInputChange = {}, onSend = {}, onRemoveAttachment = { removed = it }
            )
        }
        // A condition that is never true means the stepping never stops early, so all 200 steps
        // run.
        stepUntil(200) { false }
        assertTrue("notes.txt" in texts())
        // The remove button is found by the `remove_attachment` string. The callback must get the
        // attachment's id a1, not its name.
        click(controller.get().getString(R.string.remove_attachment))
        assertEquals("a1", removed)
    }

    // The grant is made while the open dialog shows no access, as on returning from the settings
    // screen; confirming then saves the path.
    @Test
    fun allFilesAccessGrantedWhileTheAgentDialogIsOpenCountsOnConfirm() {
        var saved = ""
        // The host's user has no external storage until a folder is added; the grant is asked for it.
        ShadowEnvironment.addExternalDir("storage")
        val app = controller.get().application
        // Sets the all-files-access app op for this app's uid and package on the shadow
        // `AppOpsManager`.
        fun allFilesAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)
        // Access starts out denied.
        allFilesAccess(AppOpsManager.MODE_ERRORED)
        controller.get().setContent {
            // The first callback argument is the folder that gets saved; the second is ignored.
            AiAgentStatusPanel(events = emptyList(), workModeEnabled = true, projectPath = "", onWorkspacePathsConfigured = { folder, _ -> saved = folder })
        }
        stepUntil(200) { false }
        click("设置")
        // The app's own files directory, as a canonical path, serves as the project folder.
        val folder = controller.get().filesDir.canonicalPath
        setText("项目文件夹", folder)
        // While access is denied, the dialog shows the missing-permission notice for the typed
        // path.
        assertTrue("未授予所有文件访问权限，无法读取公共存储路径" in texts())
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        // Confirming must check access again at that moment, so the grant made after typing counts
        // and the folder is saved.
        click("确定")
        assertEquals(folder, saved)
    }
}
