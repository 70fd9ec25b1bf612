/*
 * Exercises cloud account login and card-key authorization against a MockWebServer and the local
 * CloudAuthStore. The login and auto-login tasks write their outcome into the Compose state
 * holders user and message, so tests read those after the task returns. Card tests first save
 * cached cards per CardScope, then check what verify and isCardUsable decide. Responses are queued
 * before each call so the request can be inspected afterward with takeRequest.
 */
package com.norletro.ai.auth

import android.os.Environment
import androidx.compose.runtime.mutableStateOf
import com.norletro.ai.AutoLoginTask
import com.norletro.ai.LoginTask
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CloudAuthTest {
    private val server = MockWebServer()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * These are shared with the tasks, which publish the signed-in session and any user-facing
     * message here instead of returning them.
     */
    private val user = mutableStateOf<CloudUserSession?>(null)
    private val message = mutableStateOf<String?>(null)

    @After
    fun stop() = server.shutdown()

    /**
     * The base is the server root; each test checks the full path the client appends.
     */
    private fun client() = CloudAuthClient(baseUrl = server.url("/").toString())

    /**
     * Builds a cached card in which only the card number and the expiry string vary between tests.
     */
    private fun card(cardNo: String, expiresAt: String) = CloudCardSession(cardNo, expiresAt, "m1", 1L)

    /**
     * Runs the login task on one queued response and checks that loading is cleared whether the
     * login succeeded or was refused.
     */
    private fun login(body: String) = runBlocking {
        server.enqueue(MockResponse().setBody(body))
        val loading = mutableStateOf(true)
        LoginTask(client(), "alice", "pw", context, user, message, loading).run()
        assertFalse(loading.value)
    }

    @Test
    fun loginSavesTheUser() {
        login("""{"code":0,"data":{"user_id":"u1","username":"alice","nickname":"Alice","vip_level":2}}""")
        assertEquals("/open/v1/user/login", server.takeRequest().path)
        assertEquals("u1", user.value?.userId)
        assertEquals("pw", CloudAuthStore.loadUser(context)?.password)
        // A successful login also writes login_success.json under external storage. That file's
        // password is empty, while the private store keeps pw.
        val shared = JSONObject(File(Environment.getExternalStorageDirectory(), "NorleTro/login_success.json").readText())
        assertEquals("alice" to "", shared.getString("username") to shared.getString("password"))
    }

    @Test
    fun loginRefusalMessageReachesTheCaller() {
        // A non-zero code is a refusal, and its msg text is passed to message unchanged.
        login("""{"code":1,"msg":"密码错误"}""")
        assertNull(user.value)
        assertEquals("密码错误", message.value)
    }

    @Test
    fun autoLoginWithAnInvalidSessionSignsOut() = runBlocking {
        // A saved user with mostly empty fields is enough to start the heartbeat. The server's
        // valid false must clear the user, set the expiry message and still mark the check done.
        CloudAuthStore.saveUser(CloudUserSession("u1", "", "", 0, "", 0.0, "m1", 1L, "", ""), context)
        server.enqueue(MockResponse().setBody("""{"code":0,"data":{"valid":false}}"""))
        val checked = mutableStateOf(false)
        AutoLoginTask(context, client(), user, message, checked).run()
        assertEquals("/open/v1/user/heartbeat", server.takeRequest().path)
        assertNull(user.value)
        assertEquals("登录状态已失效", message.value)
        assertTrue(checked.value)
    }

    @Test
    fun verifyRefusesBlankAndOtherScopeCardsWithoutAsking() {
        val service = CardAuthorizationService(client())
        CloudAuthStore.saveCard(CardScope.DRAWING, card("ABC", ""))
        // Both refusals happen before any network call, as the zero request count confirms. One is
        // for a blank card number and one is for a card already cached under DRAWING.
        val blank = assertThrows(IllegalArgumentException::class.java) { runBlocking { service.verify(CardScope.TEXT, " ", "m1") } }
        assertEquals("请输入卡密", blank.message)
        val other = assertThrows(IllegalArgumentException::class.java) { runBlocking { service.verify(CardScope.TEXT, "ABC", "m1") } }
        assertEquals("该卡密已用于绘图模型授权", other.message)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun verifyRefusesACardItsServerRejectsEvenWithAnExpiredCachedOne() {
        CloudAuthStore.saveCard(CardScope.TEXT, card("ABC", "2001-01-01 00:00:00"))
        // An expired cached card does not short-circuit verify: the server is still asked. Its 404
        // becomes a 卡密不存在 message, and the TEXT entry is left unusable.
        server.enqueue(MockResponse().setResponseCode(404).setBody("""{"msg":"not found"}"""))
        val error = assertThrows(CloudAuthException::class.java) {
            runBlocking { CardAuthorizationService(client()).verify(CardScope.TEXT, "ABC", "m1") }
        }
        assertEquals("卡密验证失败：卡密不存在", error.message)
        assertEquals("/open/v1/card/login", server.takeRequest().path)
        assertFalse(CloudAuthStore.isCardUsable(CardScope.TEXT))
    }

    @Test
    fun cardExpiry() {
        CloudAuthStore.saveCard(CardScope.TEXT, card("ABC", "2001-01-01 00:00:00"))
        assertFalse(CloudAuthStore.isCardUsable(CardScope.TEXT))
        assertEquals("已到期", CloudAuthStore.cardExpireText(CardScope.TEXT))
        // A numeric expiry string is accepted as well as a date, and this one makes the card
        // usable. The card is saved only for TEXT, so DRAWING stays unusable.
        CloudAuthStore.saveCard(CardScope.TEXT, card("ABC", "4102444800"))
        assertTrue(CloudAuthStore.isCardUsable(CardScope.TEXT))
        assertFalse(CloudAuthStore.isCardUsable(CardScope.DRAWING))
    }

    @Test
    fun cardListMatchesWholeCardsOnly() = runBlocking {
        // One identical listing is queued per containsCard call. The body mixes HTML, quotes, a
        // comma and a literal backslash-n, and CARD-2 must not match merely as a prefix of
        // CARD-22.
        repeat(2) { server.enqueue(MockResponse().setBody("<p>\"CARD-1\",</p>\\nCARD-22")) }
        val list = WeiyunCardListClient()
        assertTrue(list.containsCard(server.url("/list").toString(), "CARD-1"))
        assertFalse(list.containsCard(server.url("/list").toString(), "CARD-2"))
    }
}
