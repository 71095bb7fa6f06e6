/*
 * Covers the shop's public contact pages: its phone, its WeChat code image and the market report
 * phone. Setup matches the other manage tests: a StandInServer for each test is named through the
 * valrorio.server property, Uni, storage and the database are initialised, leftover prompts are
 * cleared and user 7 is signed in. Each test opens a shop seeded with the value being changed and
 * composes one page. It types into the page's text fields by index and takes the code the server
 * issued through server.codeFor. It then compares both the server's record, read through store,
 * and shopService's copy.
 */
package cn.valrorio.shop.pages.shop.manage.uinfo

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowActionSheetResult
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
class ShopManageUinfoPageTest {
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

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // A shop of the signed-in user, added and selected as the app does.
    private fun openShop(vararg fields: Pair<String, Any?>): Long = runBlocking {
        val added = getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店") + fields)
        val storeId = (added["data"] as JSONObject).getLong("storeId")
        assertTrue(shopService.refreshShopsFromRemote(7L))
        assertTrue(shopService.selectShop(storeId))
        storeId
    }

    // The shop's record as the server holds it.
    private fun store(storeId: Long): JSONObject = runBlocking {
        // Calls stores/get/info every time, so a poll built on it sees a change as soon as the
        // server holds it.
        getHttpManager().post<Map<String, Any?>>("stores/get/info", mapOf("storeId" to storeId))["data"] as JSONObject
    }

    // The shop's public phone is shown; a new phone confirmed with the code sent to it replaces it.
    @Test
    fun aNewPhoneConfirmedByCodeReplacesThePublicPhone() {
        // Seeds the shop with 13800000001 as the uinfo phone that the page starts from.
        val storeId = openShop("uinfo" to mapOf("phone" to "13800000001"))
        var backed = false
        compose.setContent { ShopManageUinfoPhonePage(params = emptyMap(), onBack = { backed = true }) }
        compose.waitUntil(20_000) { shown("当前对外展示的手机号是: 13800000001") }
        // Field 0 is the new phone and field 1 the code, in the page's layout order.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("13900000002")
        compose.onNodeWithText("获取验证码").performClick()
        // codeFor stays null until the server has issued a code for that number, so this waits for
        // the send request to arrive.
        compose.waitUntil(20_000) { server.codeFor("13900000002") != null }
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(server.codeFor("13900000002"))
        compose.onNodeWithText("确定修改").performClick()
        compose.waitUntil(20_000) { backed }
        // The server record keeps this number under its top-level phone key.
        assertEquals("13900000002", store(storeId).optString("phone"))
        // shopService's copy is checked as well, so the page has to update the local shop and not
        // only the server.
        assertEquals("13900000002", runBlocking { shopService.getShop(storeId) }?.uinfo?.phone)
    }

    // A code other than the one sent is refused with the server's message, and the public phone stays.
    @Test
    fun aWrongCodeIsRefused() {
        val storeId = openShop("uinfo" to mapOf("phone" to "13800000001"))
        compose.setContent { ShopManageUinfoPhonePage(params = emptyMap()) }
        compose.waitUntil(20_000) { shown("当前对外展示的手机号是: 13800000001") }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("13900000002")
        compose.onNodeWithText("获取验证码").performClick()
        // The code is typed once the page shows it was sent: a 发送成功 answered later would replace the refusal's toast.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("已发送(", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Picks a code that cannot match the one sent: if the server issued 111111 the test types
        // 222222, otherwise it types 111111.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(if (server.codeFor("13900000002") == "111111") "222222" else "111111")
        compose.onNodeWithText("确定修改").performClick()
        // The toast carries the server's refusal text.
        compose.waitUntil(20_000) { Uni.promptState.value.toast?.title == "验证码错误或已失效" }
        // After the refusal, the local shop still holds 13800000001.
        assertEquals("13800000001", runBlocking { shopService.getShop(storeId) }?.uinfo?.phone)
    }

    // The shop's public WeChat code is shown; deleted from the menu, the page offers to add one and the server holds none.
    @Test
    fun aDeletedWechatCodeLeavesTheAddButton() {
        val storeId = openShop("uinfo" to mapOf("wx" to "https://img.example/wx.png"))
        compose.setContent { ShopManageUinfoWxPage(params = emptyMap()) }
        // The add button is absent once the page has loaded the existing code, so the menu is
        // opened only after that.
        compose.waitUntil(20_000) { !shown("添加微信二维码") }
        compose.onNodeWithText("...").performClick()
        // Index 1 of the action sheet is taken as the delete entry, as the comment above the test
        // says.
        Uni.finishActionSheet(UniShowActionSheetResult(tapIndex = 1))
        compose.waitUntil(20_000) { shown("添加微信二维码") }
        // The server is polled until its record has a wx key, because getString throws on a
        // missing key.
        compose.waitUntil(20_000) { store(storeId).has("wx") }
        assertEquals("", store(storeId).getString("wx"))
    }

    // The market's report phone is shown; a new phone confirmed with the code sent to it replaces it.
    @Test
    fun aNewReportPhoneConfirmedByCodeReplacesIt() {
        // The market and marketPhone fields seed the report phone that the page shows.
        val storeId = openShop("market" to true, "marketPhone" to "13800000001")
        var backed = false
        compose.setContent { ShopManageUinfoMarketPhonePage(params = emptyMap(), onBack = { backed = true }) }
        compose.waitUntil(20_000) { shown("当前市场监督举报电话是: 13800000001") }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("13900000003")
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitUntil(20_000) { server.codeFor("13900000003") != null }
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(server.codeFor("13900000003"))
        compose.onNodeWithText("确定修改").performClick()
        compose.waitUntil(20_000) { backed }
        // The report phone is also stored under the record's phone key, while shopService exposes
        // it as marketPhone.
        assertEquals("13900000003", store(storeId).optString("phone"))
        assertEquals("13900000003", runBlocking { shopService.getShop(storeId) }?.marketPhone)
    }
}
