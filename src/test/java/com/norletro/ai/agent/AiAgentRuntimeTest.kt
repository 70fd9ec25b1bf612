/*
 * Runs AiAgentRuntime's tools against a temporary project folder and the Robolectric application.
 * It covers a model's inline tool directive, the project file tools, how failures are reported,
 * device tools that start intents, and a multi-step skill. Most calls go through run, which wraps
 * a tool name and JSON arguments in a call and executes it synchronously. Started activities are
 * then read back from the application's shadow.
 */
package com.norletro.ai.agent

import android.app.Application
import android.content.Intent
import android.provider.AlarmClock
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AiAgentRuntimeTest {
    @get:Rule
    val temp = TemporaryFolder()

    private val app: Application = RuntimeEnvironment.getApplication()
    private val runtime = AiAgentRuntime(app)

    private fun run(name: String, arguments: String, folder: String = ""): AiAgentToolResult =
        runBlocking { runtime.execute(AiAgentToolCall("c1", name, arguments), folder) }

    /**
     * Two source files, a readme and a .git folder, so the tree test can check that .git is left
     * out.
     */
    private fun project(): File = temp.newFolder("project").also { root ->
        File(root, "app/src").mkdirs()
        File(root, "app/src/MainActivity.kt").writeText("class MainActivity")
        File(root, "app/build.gradle").writeText("plugins {}")
        File(root, "README.md").writeText("hello readme")
        File(root, ".git/objects").mkdirs()
        File(root, ".git/objects/ab").writeText("blob")
    }

    @Test
    fun modelDirectiveIsParsedAndExecuted() {
        val root = project()
        // The call is cut out of the model's reply from between the agent_tool tags; the text
        // before them is ignored.
        val call = runtime.modelDirectiveToCall(
            "我先读取文件。<agent_tool>{\"name\":\"read_file\",\"arguments\":{\"paths\":[\"app/src/MainActivity.kt\",\"README.md\"]}}</agent_tool>"
        )
        assertNotNull(call)
        assertEquals("read_project_files", call!!.name)
        val result = runBlocking { runtime.execute(call, root.absolutePath) }
        assertTrue(result.success)
        assertTrue(result.content, result.content.startsWith("read=app/src/MainActivity.kt,README.md"))
        assertTrue(result.content.contains("--- app/src/MainActivity.kt\nclass MainActivity"))
        assertTrue(result.content.contains("--- README.md\nhello readme"))
    }

    @Test
    fun projectFileToolsWorkOnAFolder() {
        val root = project()
        val folder = root.absolutePath

        val tree = run("list_project_tree", "{}", folder)
        // Directories come before files at each level, so app/ lists src/ ahead of build.gradle,
        // and app/ comes before README.md.
        assertTrue(tree.content, tree.content.endsWith("├── app/\n│   ├── src/\n│   │   └── MainActivity.kt\n│   └── build.gradle\n└── README.md"))
        assertFalse(tree.content.contains(".git"))

        // Matching ignores case: the lower-case query word mainactivity.kt finds MainActivity.kt,
        // which is listed first.
        assertEquals("app/src/MainActivity.kt", run("search_project_files", "{\"query\":\"mainactivity.kt gradle\"}", folder).content.lines().first())

        val write = run(
            "write_project_files",
            "{\"patches\":[{\"path\":\"app/src/util/Helper.kt\",\"content\":\"object Helper\"},{\"path\":\"README.md\",\"content\":\"patched\"}]}",
            folder
        )
        // Missing parent folders are created, and the report lists paths in the order they were
        // given.
        assertEquals("written=app/src/util/Helper.kt,README.md", write.content)
        assertEquals("object Helper", File(root, "app/src/util/Helper.kt").readText())
        assertEquals("patched", File(root, "README.md").readText())

        val escape = run("write_project_files", "{\"path\":\"../evil.txt\",\"content\":\"x\"}", folder)
        // A path leaving the project root is refused with a failed line, and nothing is written
        // above the root.
        assertTrue(escape.content, escape.content.startsWith("failed=../evil.txt文件路径越界"))
        assertFalse(File(root.parentFile, "evil.txt").exists())
    }

    @Test
    fun failuresAreCalledPermissionProblemsOnlyWhenTheyAre() {
        val folder = project().absolutePath
        val missing = run("read_project_files", "{\"path\":\"nope.kt\"}", folder)
        // A missing file is reported in the content while the call itself still counts as a
        // success.
        assertTrue(missing.success)
        assertTrue(missing.content.startsWith("failed=nope.kt"))

        val badUrl = run("open_url", "{}")
        assertFalse(badUrl.success)
        // open_url without a URL fails, but is not reported as a permission problem.
        assertFalse(badUrl.content.contains("权限不足"))

        val screenshot = run("take_screenshot", "{}")
        assertFalse(screenshot.success)
        // take_screenshot fails here, and its content starts with the permission message.
        assertTrue(screenshot.content.startsWith("权限不足"))
    }

    @Test
    fun deviceToolsStartTheirIntents() {
        val shadow = shadowOf(app)
        assertTrue(run("set_alarm", "{\"time\":\"7:30 pm\",\"message\":\"tea\"}").success)
        val alarm: Intent = shadow.nextStartedActivity
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.action)
        // 7:30 pm becomes hour 19 and minute 30.
        assertEquals(19, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
        assertEquals(30, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))

        // A slash command is parsed into the same kind of call; 2 min becomes 120 seconds.
        val timer = runtime.slashCommandToCall("/set_timer 2 min")!!
        assertTrue(runBlocking { runtime.execute(timer, "") }.success)
        assertEquals(120, shadow.nextStartedActivity.getIntExtra(AlarmClock.EXTRA_LENGTH, -1))
        run("set_timer", "{\"duration\":\"45 秒\"}")
        assertEquals(45, shadow.nextStartedActivity.getIntExtra(AlarmClock.EXTRA_LENGTH, -1))

        run("make_call", "{\"contact\":\"10086\"}")
        val dial = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial action only fills in the number; no call is placed.
        assertEquals("tel:10086", dial.dataString)
    }

    @Test
    fun skillRunsItsSteps() {
        // save_research_note runs two steps, the first being kb_append on notes/r.md.
        val result = run("run_agent_skill", "{\"id\":\"save_research_note\",\"params\":{\"path\":\"notes/r.md\",\"content\":\"first\"}}")
        assertTrue(result.content, result.success)
        assertTrue(result.content.contains("step=1 tool=kb_append success=true optional=false detail=appended=notes/r.md"))
        assertTrue(result.content.endsWith("status=completed\ncompleted=2/2\noptionalFailures=0"))

        // The tool sheet's form: parameters joined by spaces, a value with a space in it.
        val sheet = runtime.slashCommandToCall("/run_agent_skill save_research_note path=notes/r.md content=second note source=web")!!
        assertTrue(runBlocking { runtime.execute(sheet, "") }.success)
        // Both runs append to the file. The JSON run had no source, so its source line is empty.
        // The slash form gives content=second note and source=web, keeping the space inside the
        // value.
        assertEquals("first\nsource: \nsecond note\nsource: web\n", File(app.filesDir, "agent_kb/notes/r.md").readText())

        val missing = run("run_agent_skill", "{\"id\":\"save_research_note\"}")
        assertFalse(missing.success)
        // Without params the skill fails and names both missing parameters.
        assertTrue(missing.content.contains("path, content"))
    }
}
