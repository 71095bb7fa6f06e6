/*
 * Drives BookCarHecheCreateCreatePage in edit mode against the StandInServer, whose base URL goes
 * into the "valrorio.server" property that httpManager posts use. The test creates a bill over
 * HTTP and opens the page on an existing entry with a callbackId. It then taps 保存 and waits for
 * onBack. After that it checks both the list emitted through EventUtil under the callback id and
 * the bill as stored on the server. tearDown clears the property and resets the user id so tests
 * share no state.
 */
package cn.valrorio.book.pages.book.car.heche.create

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
class HecheCreatePageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // Prompt state left by earlier tests is cleared so a stale modal or loading cannot block
        // taps.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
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

    // Saving a changed joint purchase stores it on the bill and hands the car page the list under
    // its callback id.
    @Test
    fun savedJointPurchaseIsHandedBack() {
        // The bill id comes from the server's bill/add reply, so the page saves onto a bill that
        // exists.
        val billId = runBlocking {
            (httpManager.post<Map<String, Any?>>("bill/add", mapOf("userId" to 7L, "bookId" to 5L, "carSystem" to "奥迪A6L"))["data"] as JSONObject).getLong("billId")
        }
        val heche = mapOf("hecheId" to 3L, "allMoney" to mapOf("name" to "20000", "value" to "20000"), "hechePerson" to mapOf("userId" to 9L, "name" to "李四"))
        var handed: Map<*, *>? = null
        // The listener is registered before the page renders so it catches the emit made on save.
        // It is removed only after onBack has run.
        val listener = EventUtil.on("heche_cb") { handed = it as Map<*, *> }
        var backs = 0
        compose.setContent {
            UniPromptHost {
                BookCarHecheCreateCreatePage(
                    params = mapOf("isCreate" to false, "billId" to billId, "book" to mapOf("bookId" to 5L), "heche" to heche, "hecheList" to listOf(heche), "callbackId" to "heche_cb"),
                    onBack = { backs++ }
                )
            }
        }
        compose.waitForIdle()
        // 李四 is the hechePerson name from params; seeing it shows the passed entry was loaded
        // before saving.
        compose.onNodeWithText("李四").assertExists()
        compose.onNodeWithText("保存").performScrollTo().performClick()
        // onBack is the sign that saving finished; the emit and server write are checked only
        // after it.
        compose.waitUntil(20_000) { backs == 1 }
        EventUtil.off("heche_cb", listener)

        // single() fails unless exactly one entry comes back; the passed hecheList also held one.
        val entry = (handed!!["hecheList"] as List<*>).single() as Map<*, *>
        assertEquals("20000", (entry["allMoney"] as Map<*, *>)["value"])
        val bill = runBlocking {
            httpManager.post<Map<String, Any?>>("bill/get/detail", mapOf("userId" to 7L, "billId" to billId, "bookId" to 5L))["data"] as JSONObject
        }
        // Reading hecheId 3 back through bill/get/detail shows the save reached the server, not
        // just the callback.
        assertEquals(3L, bill.getJSONArray("hecheList").getJSONObject(0).getLong("hecheId"))
    }
}
