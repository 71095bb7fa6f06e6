/*
 * Checks that picking a goods row on the goods page of book 5 publishes that goods on the
 * fapiao.goods event and closes the page. A goods record with a tax rate is posted first. An
 * EventUtil listener then records whatever is fired, and the page is rendered with an onBack that
 * sets a flag. setUp and tearDown start and stop the local server, set and clear its property, and
 * switch the runtime user between 7 and 0.
 */
package cn.valrorio.book.pages.book.fapiao.goods.goods

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FapiaoGoodsPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun aPickedGoodsIsSentToTheInvoice() {
        runBlocking {
            // Posted before the page exists, so the first load can list it.
            httpManager.post<Map<String, Any?>>(
                "book/fapiao/addGoods",
                mapOf("userId" to 7L, "bookId" to 5L, "goodsName" to "轿车", "goodsSimName" to "机动车", "goodsCode" to "109", "taxRate" to "13%")
            )
        }
        // picked is written by the listener and closed by onBack; both are read only after the
        // tap.
        var picked: Any? = null
        var closed = false
        // The listener subscribes before setContent so nothing the page fires is missed; off takes
        // the returned handle.
        val subscription = EventUtil.on("fapiao.goods") { picked = it }
        compose.setContent { UniPromptHost { BookFapiaoGoodsGoodsGoodsPage(params = mapOf("bookId" to 5L), onBack = { closed = true }) } }
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("*机动车*轿车")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("*机动车*轿车").performClick()
        compose.waitForIdle()
        // The listener is removed before the asserts, so a failing assert still leaves no listener
        // subscribed for later tests.
        EventUtil.off(subscription)
        assertEquals("109", (picked as Map<*, *>)["goodsCode"])
        // A pick both fires the event and calls onBack.
        assertTrue(closed)
    }
}
