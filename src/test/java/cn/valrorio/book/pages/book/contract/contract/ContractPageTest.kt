/*
 * Checks the contract list page: its tabs filter by contract step, and tapping a contract
 * navigates to the preview. setUp starts a StandInServer and points "valrorio.server" at it. It
 * initialises storage, Uni and also dbManager, then sets user 7. The test adds two contracts to
 * book 5, composes the page with an onNavigate that records the route and arguments, and drives
 * the tabs.
 */
package cn.valrorio.book.pages.book.contract.contract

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
import cn.valrorio.core.services.httpManager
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
class ContractPageTest {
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
        // This page also needs the database ready before it is composed.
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
    fun aTabListsItsStepAndATappedContractOpensThePreview() {
        runBlocking {
            // Step 7 and step 11 are chosen so that the 待签署 tab keeps exactly one of the two
            // contracts.
            httpManager.post<Map<String, Any?>>("contract/add/contract", mapOf("userId" to 7L, "bookId" to 5L, "name" to "宝马销售合同", "step" to 7, "contractNum" to "HT001"))
            httpManager.post<Map<String, Any?>>("contract/add/contract", mapOf("userId" to 7L, "bookId" to 5L, "name" to "奔驰收购合同", "step" to 11, "contractNum" to "HT002"))
        }
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent { UniPromptHost { BookContractContractContractPage(params = mapOf("bookId" to 5L), onNavigate = { route, args -> opened = route to args }) } }
        // The step 11 contract showing first proves the initial tab has loaded from the server.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("奔驰收购合同")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("待签署").performClick()
        // Both conditions are needed. The old tab's contract must be gone and the step 7 one
        // present, or the wait could pass on the stale list.
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText("奔驰收购合同")).fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodes(hasText("宝马销售合同")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("宝马销售合同").performClick()
        compose.waitUntil(20_000) { opened != null }
        assertEquals("pages/book/contract/preview/preview/preview", opened!!.first)
        // The preview gets the whole contract map, so its contractNum identifies HT001, the one
        // tapped.
        assertEquals("HT001", (opened!!.second["contract"] as Map<*, *>)["contractNum"])
    }
}
