/*
 * Drives the whole app through LauncherStart, not one page: openMainPage signs in PHONE and, in
 * its block, seeds a shop and a company application with status 1 for that user. The test then
 * goes through the shops drawer, 管理 and 绑定企业, picks the company, confirms, and checks both that
 * the manage page shows the name with the picker gone and that the server stores it as the shop's
 * corpName.
 */
package cn.valrorio.shop.pages.shop.manage.manage

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shop's company binding: shops drawer, 管理, 绑定企业, one of the user's certified companies picked. */
@RunWith(RobolectricTestRunner::class)
class ShopBindCorpTest {
    /**
     * The empty rule sets no content itself; LauncherStart receives it and starts the app in it.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart
    /**
     * Set inside the openMainPage block and read after it, so it must be a field, not a local.
     */
    private var storeId = 0L

    @Before
    fun setUp() {
        // A leftover modal is finished as cancelled here, not with the default result the page
        // tests use.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() {
        start.close()
    }

    // The company picked is bound to the shop: the manage page shows its name and the server holds it.
    @Test
    fun aCertifiedCompanyPickedIsBoundToTheShop() {
        // The block gets the signed-in user's id, so the seed belongs to whoever PHONE logs in as.
        start.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            storeId = (http.post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to "老店"))["data"] as JSONObject).getLong("storeId")
            // The user's company auth, as the corp page submits it, passed review (status 1).
            http.post<Map<String, Any?>>("corp/applyInfo", mapOf("userId" to userId, "id" to 0, "status" to 1, "name" to "好车行",
                "registerNumber" to "91110000", "legalPerson" to "王一", "endTime" to "2099-01-01"))
        }
        // The drawer button is found by content description together with a click action, so one
        // node matches.
        compose.onNode(hasContentDescription("店铺") and hasClickAction()).performClick()
        start.waitFor("老店")
        start.tap("老店")
        start.waitFor("管理")
        start.tap("管理")
        start.waitFor("绑定企业")
        // The first of the matching nodes is scrolled into view before the tap.
        compose.onAllNodes(hasText("绑定企业"))[0].performScrollTo().performClick()
        start.waitFor("切换绑定企业")
        start.waitFor("好车行")
        start.tap("好车行")
        start.waitFor("确定绑定此企业吗？")
        start.tap("确定")
        // The name also shows on the picker, so the wait also needs 切换绑定企业 gone, which means the
        // picker has closed.
        compose.waitUntil(30_000) { start.shown("好车行") && !start.shown("切换绑定企业") }
        val saved = runBlocking { getHttpManager().post<Map<String, Any?>>("stores/get/store", mapOf("storeId" to storeId)) }
        // The server's stored store must carry the picked company's name as corpName.
        assertEquals("好车行", (saved["data"] as JSONObject).getString("corpName"))
    }
}

/**
 * The phone number the test signs in with.
 */
private const val PHONE = "13800000081"
