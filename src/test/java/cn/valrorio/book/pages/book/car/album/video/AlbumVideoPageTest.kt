/*
 * Tests the album video page composed on its own. A listener registered with EventUtil under the
 * callback id catches what the page emits, and an onBack counter records leaving. The confirmation
 * modal is answered from the test through Uni.finishModal, so the whole delete flow runs without a
 * user.
 */
package cn.valrorio.book.pages.book.car.album.video

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AlbumVideoPageTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
    }

    // Deleting the video, once confirmed, tells the album page under its callback id and leaves.
    @Test
    fun confirmedDeleteTellsTheAlbum() {
        var handed: Map<*, *>? = null
        // Registered before the page is composed so no event is missed, and removed with
        // EventUtil.off at the end so it does not outlast the test.
        val listener = EventUtil.on("video_cb") { handed = it as Map<*, *> }
        var backs = 0
        compose.setContent {
            UniPromptHost {
                BookCarAlbumVideoVideoPage(
                    params = mapOf("url" to "https://video.example/car.mp4", "title" to "车辆视频", "callbackId" to "video_cb", "billId" to 12L),
                    onBack = { backs++ }
                )
            }
        }
        compose.waitForIdle()
        compose.onNodeWithText("车辆视频").assertExists()
        compose.onNodeWithText("删除").performClick()
        compose.waitForIdle()
        // The tap on 删除 leaves a modal open; finishing it with confirm = true resolves it as
        // confirmed, which lets the page emit and leave.
        Uni.finishModal(UniShowModalResult(confirm = true))
        compose.waitForIdle()
        EventUtil.off("video_cb", listener)

        assertEquals(1, backs)
        assertEquals("delete", handed!!["action"])
        // 12L rather than 12: assertEquals compares boxed values, so the page must hand billId on
        // as the Long it was given.
        assertEquals(12L, handed!!["billId"])
    }
}
