/*
 * Tests the sold-bills filter bar on its own, with lambdas standing in for navigation and for
 * parameter changes. Picking a receiver is a round trip. Tapping 收车人 fetches the book's receivers,
 * navigates to the multi-contact picker with that list and an event name, and the test then fires
 * that event with a chosen person, as the picker would. After that it checks the typed filter
 * params and the new tag. The second test checks that removing one tag resets only that field and
 * sends the page back to 1.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.LocalServer
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.SecurityService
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
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SoldFilterTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        dbManager.init(app)
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.close()
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    /**
     * Same decoding as the other tests: strip "data=", URL-decode as UTF-8, AES-decrypt.
     */
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // 收车人 loads the book's receivers for the picker; the one picked becomes the filter and shows as a tag.
    @Test
    fun aPickedReceiverBecomesTheFilter() {
        // One receiver, whose userId must reach the picker as the Long 11L in the assertion below.
        server.replies["/bill/get/sold/getcarPersons"] = 200 to
            """{"code":200,"data":{"list":[{"name":"张三","userId":11}]}}"""
        // Records the url and params the filter navigates to, in place of real navigation.
        var opened: Pair<String, Map<String, Any>>? = null
        var changed: SoldFilterParams? = null
        compose.setContent {
            UniPromptHost {
                SoldFilter(bookId = 5L, onNavigate = { url, params -> opened = url to params }, onParamsChange = { changed = it })
            }
        }
        compose.onNodeWithText("收车人").performClick()
        compose.waitUntil(20_000) { opened != null }
        val body = sentJson("/bill/get/sold/getcarPersons")
        assertTrue(body, body.contains("\"bookId\":5"))
        assertEquals("pages/book/common/muti_contact/muti_contact", opened!!.first)
        // The picker receives the list as maps with a Long userId, so an Int 11 would not be equal
        // here.
        assertEquals(listOf(mapOf<String, Any?>("name" to "张三", "userId" to 11L)), opened!!.second["itemList"])
        // The event the filter listens on is named in the navigation params, so the test uses
        // whatever name was produced.
        val event = opened!!.second["event"] as String
        // Fired inside runOnIdle, after composition has settled, to hand the selection back as the
        // picker would.
        compose.runOnIdle { EventUtil.fire(event, listOf(mapOf("name" to "张三", "userId" to 11L))) }
        compose.waitUntil(20_000) { changed != null }
        // The selected map comes back as a typed PersonFilterRef in getcarPersons.
        assertEquals(listOf(PersonFilterRef(name = "张三", userId = 11L)), changed!!.getcarPersons)
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("张三")).fetchSemanticsNodes().isNotEmpty() }
    }

    // Tapping a selected tag clears only that condition and restarts from page 1.
    @Test
    fun removingATagClearsOnlyThatCondition() {
        var changed: SoldFilterParams? = null
        // Starts on page 3 with both brand and carLabels set, so the test can see that only brand
        // resets and pageIndex drops to 1.
        val params = createDefaultSoldParams().copy(pageIndex = 3, brand = "宝马", carLabels = listOf("精品车"))
        compose.setContent { UniPromptHost { SoldFilter(soldParams = params, onParamsChange = { changed = it }) } }
        compose.onNodeWithText("宝马").performClick()
        compose.waitUntil(20_000) { changed != null }
        // A removed brand goes back to 全部.
        assertEquals("全部", changed!!.brand)
        assertEquals(listOf("精品车"), changed!!.carLabels)
        assertEquals(1, changed!!.pageIndex)
    }
}
