/*
 * Checks ShopManageAddressAddressListPage against LocalServer, whose replies map sets a fixed
 * status and body for each path. setUp gives user 7 one shop (storeId 9, 管理员) and loads it through
 * shopService.refreshShopsFromRemote. The test then serves one address, whose location is a JSON
 * string, and records every onNavigate call to check the route and params passed for an existing
 * address and for a new one.
 */
package cn.valrorio.shop.pages.shop.manage.address.address_list

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.LocalServer
import cn.valrorio.core.database.dbManager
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopManageAddressAddressListPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: LocalServer

    @Before
    fun setUp() {
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        server.replies["/stores/get"] = 200 to """{"code":200,"data":[{"storeId":9,"storeName":"老店","storeRole":"管理员"}]}"""
        // assertTrue fails setUp if the shop list cannot be loaded from the canned reply.
        runBlocking { assertTrue(shopService.refreshShopsFromRemote(7L)) }
    }

    @After
    fun tearDown() {
        server.close()
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // The shop's addresses are listed; one opens the address page to edit it, "添加地址" opens it for a new one.
    @Test
    fun anAddressOpensTheAddressPage() {
        // location is JSON held as a string inside the JSON, with its quotes escaped.
        server.replies["/stores/get/address"] = 200 to
            """{"code":200,"data":[{"id":21,"location":"{\"address\":\"城南路1号\",\"province\":\"浙江省\",\"city\":\"杭州市\"}"}]}"""
        // Holds the last route and params passed to onNavigate; each tap overwrites it.
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent { ShopManageAddressAddressListPage(onNavigate = { route, p -> opened = route to p }) }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("城南路1号").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("城南路1号").performClick()
        compose.waitForIdle()
        assertEquals("pages/shop/manage/address/address/address", opened?.first)
        assertEquals(21L, opened?.second?.get("id"))
        // The page passes location as a parsed Map, not the raw string, so city reads 杭州市.
        assertEquals("杭州市", (opened?.second?.get("location") as Map<*, *>)["city"])
        compose.onNodeWithText("添加地址").performClick()
        compose.waitForIdle()
        // With one address listed, the new-address route gets id -1 and index 1.
        assertEquals(-1L, opened?.second?.get("id"))
        assertEquals(1, opened?.second?.get("index"))
    }
}
