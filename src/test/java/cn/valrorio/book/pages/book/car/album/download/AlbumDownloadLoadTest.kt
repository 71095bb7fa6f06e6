/*
 * Checks the album download page composed on its own inside UniPromptHost, reading its toasts from
 * Uni.promptState. With an image list, it refuses to start until a photo is chosen, and after 全选
 * it labels its button with the count. Without one, it calls onBack. setUp creates the storage
 * instance and initializes Uni before any page is composed.
 */
package cn.valrorio.book.pages.book.car.album.download

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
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
class AlbumDownloadLoadTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
    }

    // The album photos of the route are listed; downloading with none chosen asks for a choice, and
    // "全选" chooses every photo.
    @Test
    fun routePhotosAreListedAndChosen() {
        compose.setContent {
            UniPromptHost {
                BookCarAlbumDownloadDownloadPage(params = mapOf("imgList" to listOf("https://img.example/1.jpg", "https://img.example/2.jpg")))
            }
        }
        compose.waitForIdle()
        compose.onNodeWithText("开始下载").performClick()
        compose.waitForIdle()
        // The toast is read right after idle, so the page must set it synchronously on the tap,
        // with no request between.
        assertEquals("请选择照片", Uni.promptState.value.toast?.title)

        compose.onNodeWithText("全选").performClick()
        compose.waitForIdle()
        // The count in the label, 2, matches the two URLs passed in imgList.
        compose.onNodeWithText("开始下载(2)").assertExists()
    }

    // Without an image list the page leaves with a parameter error.
    @Test
    fun withoutImagesThePageLeaves() {
        // Counts onBack calls, so the wait below fails if the page never leaves within 20 seconds.
        var backs = 0
        compose.setContent { UniPromptHost { BookCarAlbumDownloadDownloadPage(onBack = { backs++ }) } }
        compose.waitUntil(20_000) { backs == 1 }
        assertEquals("页面参数错误", Uni.promptState.value.toast?.title)
    }
}
