/*
 * Drives the contacts list and the role page inside one UniPromptHost, switching between them on a
 * mutable state: the list's onNavigate stores the params it would open with, and the role page's
 * onBack clears them. The seed is a shop of user 7 and a second account added to it as an ordinary
 * member by phone. The test opens the member, picks 管理员, confirms, waits for the success toast,
 * returns to the list and reopens the member to read the role the list now passes.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.role

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.shop.pages.shop.manage.contacts.contacts.ShopManageContactsContactsPage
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
class ShopManageContactsRolePageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        dbManager.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    /**
     * A node found by text, not a click target; listed builds on it to wait for loading to end as
     * well.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // The list is shown and its loading, which takes the taps while it is up, is over.
    private fun listed(text: String) = shown(text) && Uni.promptState.value.loading == null

    // A member made 管理员 on the role page that the contacts list opens for him is a manager (管理者) in the shop's list,
    // named so there (no longer the 普通成员 he was added as).
    @Test
    fun aRolePickedForAMemberIsHisRoleInTheShopsList() {
        val storeId = runBlocking {
            val http = getHttpManager()
            // The add's response is ignored; the store id is taken from the current shop after the
            // refresh, and selectShop is not called.
            http.post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店"))
            assertTrue(shopService.refreshShopsFromRemote(7L))
            // The phone is logged in once through code/get and user/login, using the code the
            // server reports through codeFor, before addMember names the same phone.
            http.post<Map<String, Any?>>("code/get", mapOf("phone" to "13800000033"))
            http.post<Map<String, Any?>>("user/login", mapOf("phone" to "13800000033", "code" to server.codeFor("13800000033")))
            // !! fails here if the refresh left no current shop.
            val storeId = shopService.getCurrentShop()!!.storeId.toLong()
            // He joins as 成员 / 普通成员, so 管理者 read at the end can only come from the role change.
            http.post<Map<String, Any?>>("stores/addMember",
                mapOf("userId" to 7L, "storeId" to storeId, "phone" to "13800000033", "name" to "老张", "role" to "成员", "roleName" to "普通成员"))
            storeId
        }
        // Delegated state: setting it recomposes the content below, and null shows the list.
        var opened by mutableStateOf<Map<String, Any?>?>(null)
        compose.setContent {
            UniPromptHost {
                val params = opened
                // The route given to onNavigate is ignored; only the shop and info entries of its
                // params reach the role page.
                if (params == null) ShopManageContactsContactsPage(params = mapOf("storeId" to storeId), onNavigate = { _, p -> opened = p })
                else ShopManageContactsRolePage(params = mapOf("shop" to params["shop"], "info" to params["info"]), onBack = { opened = null })
            }
        }
        compose.waitUntil(20_000) { listed("老张") }
        compose.onNodeWithText("老张").performClick()
        compose.waitUntil(20_000) { shown("选择身份") }
        // hasClickAction narrows the match to the clickable node, since onNode fails when more
        // than one node has the text.
        compose.onNode(hasText("管理员") and hasClickAction()).performClick()
        // Lets the tap run and its confirmation modal be posted before the test finishes it.
        compose.waitForIdle()
        Uni.finishModal(UniShowModalResult(confirm = true))
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "设置成功" }
        // Moves the compose test clock on by 1,000 ms; the next wait needs the role page to have
        // called onBack.
        compose.mainClock.advanceTimeBy(1_000)
        // opened == null shows onBack ran; listed also needs the reloaded list to be up and its
        // loading gone before the next tap.
        compose.waitUntil(20_000) { opened == null && listed("老张") }
        compose.onNodeWithText("老张").performClick()
        compose.waitUntil(20_000) { opened != null }
        // The info passed by the list on reopening carries the role now held for him.
        assertEquals("管理者", (opened!!["info"] as Map<*, *>)["role"])
        assertEquals("管理者", (opened!!["info"] as Map<*, *>)["roleName"])
    }
}
