/*
 * Checks the company-introduction editor. A shop is created and selected with an existing
 * introduction, and the page is rendered with empty params and an onBack that sets a flag. The
 * text field is replaced and saved. After onBack, the shop list is refreshed from the server and
 * the stored introduction is compared. Setup and teardown match the sibling page tests: per-test
 * server and property, Uni prompts cleared, user 7 in and out.
 */
package cn.valrorio.shop.pages.shop.manage.company_intro

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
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
class ShopManageCompanyIntroPageTest {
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
        // A modal left open in Uni's shared state is closed with a default result before each
        // test.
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
     * Safe to poll in waitUntil because an absent node yields false instead of an error.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // A shop of the signed-in user, added and selected as the app does.
    private fun openShop(vararg fields: Pair<String, Any?>): Long = runBlocking {
        // Map plus puts the caller's fields after the defaults, so they take precedence on a
        // clash.
        val added = getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店") + fields)
        val storeId = (added["data"] as JSONObject).getLong("storeId")
        assertTrue(shopService.refreshShopsFromRemote(7L))
        assertTrue(shopService.selectShop(storeId))
        storeId
    }

    // The shop's introduction is shown; edited and saved, the server holds the new text and the page closes.
    @Test
    fun anEditedIntroductionIsSaved() {
        // companyIntro goes in through openShop's extra fields, so the page has a known text to
        // show first.
        val storeId = openShop("companyIntro" to "老店简介")
        var backed = false
        compose.setContent { ShopManageCompanyIntroPage(params = emptyMap(), onBack = { backed = true }) }
        // Waiting for the old text makes sure the field is filled before it is replaced.
        compose.waitUntil(20_000) { shown("老店简介") }
        // onNode expects exactly one node with a set-text action, so the page must have a single
        // editable field.
        compose.onNode(hasSetTextAction()).performTextReplacement("二十年老店")
        // Index 0 is taken because 保存 may match more than one node, where onNodeWithText would
        // fail.
        compose.onAllNodes(hasText("保存"))[0].performClick()
        // onBack is taken as the point where saving has finished.
        compose.waitUntil(20_000) { backed }
        runBlocking {
            // The cache is refreshed from the server before reading, so the check is on the stored
            // text, not the page's local state.
            assertTrue(shopService.refreshShopsFromRemote(7L))
            assertEquals("二十年老店", shopService.getShop(storeId)?.companyIntro)
        }
    }
}
