/*
 * Composes the cost page alone inside UniPromptHost, backed by a StandInServer reached through
 * valrorio.server. The page gets cost 31 on bill 9, and canDelCost lets it delete that cost.
 * Tapping 删除 raises a modal, which the test answers by finishing it with confirm. The test then
 * waits for a toast other than the one present before the tap. That toast's title must be the
 * server's message, and onBack must not have run.
 */
package cn.valrorio.book.pages.book.car.cost

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.models.BillItemMoney
import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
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
class CostPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // Any modal left open is finished with a default result so it cannot cover this page.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    // The cost of the route is shown; a delete the server refuses shows its message and the page stays.
    @Test
    fun refusedDeleteShowsTheServerMessage() {
        var backs = 0
        val cost = CommonCostItem(costId = 31L, costName = "整备费", allMoney = BillItemMoney("500", "500"))
        compose.setContent {
            UniPromptHost {
                BookCarCostPage(
                    params = mapOf("billId" to 9L, "bookId" to 5L, "title" to "修改支出项", "cost" to cost, "canDelCost" to true, "index" to 0),
                    onBack = { backs++ }
                )
            }
        }
        compose.waitForIdle()
        compose.onNodeWithText("整备费").assertExists()
        // Kept so that the wait below only passes on a toast raised after the delete.
        val earlierToast = Uni.promptState.value.toast
        compose.onNodeWithText("删除").performClick()
        compose.waitForIdle()
        // Answers the confirmation modal that the 删除 tap opened, as a user tapping confirm would.
        Uni.finishModal(UniShowModalResult(confirm = true))
        compose.waitUntil(20_000) { Uni.promptState.value.toast.let { it != null && it != earlierToast } }

        assertEquals("记录不存在", Uni.promptState.value.toast?.title)
        // backs still at 0 shows the page did not go back after the refused delete.
        assertEquals(0, backs)
    }
}
