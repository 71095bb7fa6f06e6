/*
 * Opens the market publish page with a brand already picked, publishes after confirming the modal,
 * and expects the page to close and the draft to be emptied. PublishDraftCache is cleared in
 * setup, so a draft left by another test cannot prefill the page.
 */
package cn.valrorio.discover.pages.discover.market.publish

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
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
class PublishPageTest {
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
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        PublishDraftCache.clear()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    @Test
    fun aPickedBrandIsPublishedAfterConfirmingAndThePageCloses() {
        var backs = 0
        // The brand is fired as a sticky event before the page is composed, so the page can read
        // it when it starts; brand and series are expected to show joined by a space, 大众 朗逸.
        EventUtil.fireSticky("publish.brand", mapOf("brandName" to "大众", "seriesName" to "朗逸", "carBrandId" to "1", "carSeriesId" to "2"))
        compose.setContent { UniPromptHost { DiscoverMarketPublishPage(onBack = { backs++ }) } }
        compose.waitForIdle()
        compose.onNodeWithText("大众 朗逸", substring = true).assertExists()
        compose.onNodeWithText("立即发布").performClick()
        compose.waitForIdle()
        Uni.finishModal(UniShowModalResult(confirm = true))
        compose.waitUntil(20_000) { backs == 1 }
        // A draft restored after publishing must equal a default PublishClueState, which means no
        // picked brand is kept.
        assertEquals(PublishClueState(), PublishDraftCache.restore())
    }
}
