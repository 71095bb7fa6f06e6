/*
 * Checks the page opened from a scanned shop invite. A shop owned by user 8 is created on the
 * server, the page gets the scanned text "Store-8-<storeId>", and once the shop name shows,
 * applying must close the page, leave a toast and store exactly one join request. Setup and
 * teardown match the other page tests: a fresh server, Uni cleared, user 7 signed in while the
 * test runs.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.invite

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.asMapListOrNull
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.shop.services.asMap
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
class ShopManageContactsInvitePageTest {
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
        // User 7 is the applicant; the shop belongs to user 8, so the two ids in the join request
        // differ.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // A scanned shop invite shows the shop; applying sends the join request and closes the page.
    @Test
    fun applyingToAnInvitingShopSendsTheJoinRequest() {
        val storeId = runBlocking {
            // The shop is added for user 8 and never refreshed or selected here, so the page can
            // only learn of it from the scanned data.
            val store = getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 8L, "storeName" to "城西车行"))
            (store["data"].asMap()?.get("storeId") as Number).toLong()
        }
        var backed = false
        // With storeId 3 the page receives "Store-8-3"; the 8 in it is the owner's user id.
        compose.setContent { ShopManageContactsInvitePage(params = mapOf("data" to "Store-8-$storeId"), onBack = { backed = true }) }
        compose.waitUntil(20_000) { shown("城西车行") }
        compose.onNodeWithText("申请加入").performClick()
        compose.waitUntil(20_000) { backed }
        // The toast is read after onBack, so it must still be showing when the page has closed.
        assertEquals("已申请 待同意", Uni.promptState.value.toast?.title)
        val joins = runBlocking { getHttpManager().post<Map<String, Any?>>("stores/get/joins", mapOf("storeId" to storeId)) }
        // single() fails on zero or on several join requests, so a doubled request also fails.
        val join = joins["data"].asMapListOrNull().orEmpty().single()
        // Each value goes through Number, since the server may return Int or Long; the expected
        // order is owner 8, the shop, then applicant 7.
        assertEquals(listOf(8L, storeId, 7L), listOf(join["userId"], join["storeId"], join["applyId"]).map { (it as Number).toLong() })
    }
}
