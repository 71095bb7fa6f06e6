/*
 * Goes from the invoice page to the title list and on to the add-title form. It checks that a
 * saved title appears on screen and on the server beside the one seeded. A local snapshot list is
 * used as a route stack, and the content draws its top entry. FapiaoPage and TaitouPage navigate
 * with push, while TaitouPage and AddTaitouPage go back with pop, so the saved form returns to the
 * title list. setUp and tearDown point the app at a fresh server, set user 7 and close any modal
 * left open.
 */
package cn.valrorio.payment.pages.payment.fapiao.taitou

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import cn.valrorio.payment.models.TaitouItem
import cn.valrorio.payment.pages.payment.fapiao.add.AddTaitouPage
import cn.valrorio.payment.pages.payment.fapiao.fapiao.FapiaoPage
import cn.valrorio.payment.services.fapiaoService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
class TaitouPageTest {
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
        Uni.finishModal(UniShowModalResult())
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun aTitleAddedThroughTheTitlePageIsListedBesideTheOneHeld() {
        runBlocking {
            // The title already held by user 7; the list must show it along with its tax number.
            httpManager.post<Map<String, Any?>>("fapiao/add/taitou", mapOf("userId" to 7L, "name" to "宏达车行",
                "number" to "91110000HD", "phone" to "13800000001", "email" to "hd@example.com"))
        }
        // The router's stack: the top route is drawn, back pops it.
        val stack = mutableStateListOf<Pair<String, Map<String, Any>>>()
        // The stack holds non-null values, so params with a null value drop that key: {a=1,
        // b=null} is stored as {a=1}.
        val push = { route: String, params: Map<String, Any?> ->
            stack.add(route to params.entries.mapNotNull { (k, v) -> v?.let { k to it } }.toMap())
            Unit
        }
        // Popping removes the top entry, so the page beneath is drawn again.
        val pop = { stack.removeAt(stack.lastIndex); Unit }
        compose.setContent {
            UniPromptHost {
                val top = stack.lastOrNull()
                // An empty stack or an unknown route falls through to FapiaoPage.
                when (top?.first) {
                    "pages/payment/fapiao/taitou/taitou" -> TaitouPage(top.second, pop, push)
                    "pages/payment/fapiao/add/add" -> AddTaitouPage(top.second, pop)
                    else -> FapiaoPage(onNavigate = push)
                }
            }
        }
        // On FapiaoPage, 开票抬头 pushes the title route, and the title page loads its list from the
        // server.
        compose.onNodeWithText("开票抬头").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("宏达车行").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("纳税人识别号：91110000HD").assertExists()

        compose.onNodeWithText("新增抬头").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("企业名称").fetchSemanticsNodes().isNotEmpty() }
        // The form's text fields in their on-screen order are filled as company name, tax number,
        // phone and email.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("利达汽贸")
        fields[1].performTextInput("91320000LD")
        fields[2].performTextInput("13900000002")
        fields[3].performTextInput("ld@example.com")
        // Two nodes read 保存; the second is the one that submits.
        compose.onAllNodesWithText("保存")[1].performClick()

        // The new tax number shows only after saving pops back to the title list and it reloads.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("纳税人识别号：91320000LD").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("宏达车行").assertExists()
        compose.onNodeWithText("利达汽贸").assertExists()
        // Read straight from the service, not the screen: the newer title comes first, then the
        // seeded one.
        val held = runBlocking { fapiaoService.getTaitou(mapOf("userId" to 7L)) }["data"] as List<*>
        assertEquals(
            listOf("利达汽贸" to "91320000LD", "宏达车行" to "91110000HD"),
            held.map { (it as TaitouItem).name to it.taxNo }
        )
    }
}
