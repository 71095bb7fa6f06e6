/*
 * Composes the supplementary clause template page for book 5 and taps its second template. It
 * checks the route and the index that open the editor. The test then fires the editor's result
 * event itself and waits for the saved text to show on the list. The page and the editor are
 * linked only by the event name passed in the navigation arguments, so the test can answer in the
 * editor's place without composing it.
 */
package cn.valrorio.book.pages.book.contract.setting.subsidiary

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
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.utils.EventUtil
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
class ContractSubsidiaryPageTest {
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
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun aTemplateOpensItsEditorAndTheSavedTextComesBack() {
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent { UniPromptHost { BookContractSettingSubsidiarySubsidiaryPage(params = mapOf("bookId" to 5L), onNavigate = { route, args -> opened = route to args }) } }
        // The first frames are settled before the loading check, so a load whose cover has not
        // shown yet is not taken for one that has finished.
        compose.waitForIdle()
        // The page's loading cover takes taps until its clauses are read.
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        // The label 补充条款模板 2 belongs to the template the page opens with index 2, as the next
        // assertion checks.
        compose.onNodeWithText("补充条款模板 2").performClick()
        compose.waitUntil(20_000) { opened != null }
        assertEquals("pages/book/contract/setting/subsidiary/create", opened!!.first)
        assertEquals(2, opened!!.second["index"])
        // The payload carries the same index 2 the page sent, with new content, as the editor
        // would on saving. The wait below passes only once that text is listed.
        EventUtil.fire(opened!!.second["event"] as String, mapOf("index" to 2, "content" to "车辆质保一年"))
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("车辆质保一年")).fetchSemanticsNodes().isNotEmpty() }
    }
}
