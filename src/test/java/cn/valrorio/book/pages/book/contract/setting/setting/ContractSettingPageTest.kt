/*
 * Composes the book's contract settings page for book 5 as user 7 against a StandInServer. It
 * checks that pressing 合同余量 asks to navigate to the contract purchase page, with the user and the
 * book as its target. onNavigate is a lambda that only records the route and arguments, so the
 * test reads the navigation instead of performing it. Besides storage and Uni, setUp also
 * initialises dbManager before any page is composed.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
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
class ContractSettingPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        // The database is readied in setUp, before the page is composed.
        dbManager.init(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun theContractBalanceOpensTheUsersPurchase() {
        // The balance is what the user's paid contract packages leave: none bought, none left.
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent { UniPromptHost { BookContractSettingSettingSettingPage(params = mapOf("bookId" to 5L), onNavigate = { route, args -> opened = route to args }) } }
        // With no packages bought, the balance row's value reads 0份 and an arrow. Waiting for it
        // means the balance has loaded before the row is tapped.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("0份  〉")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("合同余量").performClick()
        compose.waitUntil(20_000) { opened != null }
        // The route is asserted exactly, so any change to the purchase page's path breaks this
        // test.
        assertEquals("pages/payment/contract/contract", opened!!.first)
        // target is the runtime user id 7 set in setUp. targetId is book 5, taken from the page's
        // params.
        assertEquals(7L, opened!!.second["target"])
        assertEquals(5L, opened!!.second["targetId"])
    }
}
