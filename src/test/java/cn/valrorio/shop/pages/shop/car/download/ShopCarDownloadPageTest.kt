/*
 * Checks the car image download page end to end under Robolectric, with no server involved. The
 * test writes two small image files into the app cache and passes their paths as imgList. It then
 * taps an image to see the preview route, selects every image, and starts the download. Confirming
 * the modal makes the page save the images and call onBack. The media store is replaced by
 * FakeMediaStore, so the test can count saved rows through the content resolver.
 */
package cn.valrorio.shop.pages.shop.car.download

import android.app.Application
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.FakeMediaStore
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import java.io.File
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
class ShopCarDownloadPageTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * Kept for the cache directory that holds the test images and for the content resolver used to
     * count saved rows.
     */
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        // Clears leftover modal and loading state, so the confirm at the end answers this test's
        // modal.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
    }

    // The details banner's download opens the car's images (imgList): an image opens the preview at itself, and the
    // picked images are saved to the album before the page closes.
    @Test
    fun theCarsImagesPreviewAndAreSavedToTheAlbum() {
        // Installed before the page is composed, so the saves made later land in a store the query
        // below can count.
        FakeMediaStore.install()
        // Two three-byte files, a.png and b.png; their paths are both the page's input and the
        // urls expected in the preview.
        val paths = listOf("a.png", "b.png").map { File(app.cacheDir, it).apply { writeBytes(byteArrayOf(1, 2, 3)) }.path }
        var backed = false
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent {
            ShopCarDownloadPage(params = mapOf("imgList" to paths), onBack = { backed = true }, onNavigate = { route, p -> opened = route to p })
        }
        // The cells draw no text: each is its image, then its pick box.
        val cells = compose.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
        // Cells alternate between image and pick box, so index 0 is a's image, 1 is a's box and 2
        // is b's image. The preview should therefore open at index 1.
        cells[2].performClick()
        compose.waitForIdle()
        assertEquals("pages/common/image_preview/image_preview", opened?.first)
        // Both values are checked together: the whole path list as urls, and 1 as the start index.
        assertEquals(listOf(paths, 1), listOf(opened?.second?.get("urls"), opened?.second?.get("index")))
        compose.onNodeWithText("全选").performClick()
        // A substring match, so the button still matches if it shows more text around 开始下载.
        compose.onNodeWithText("开始下载", substring = true).performClick()
        compose.waitForIdle()
        // Answers the download's confirm modal with confirm = true; the save and the page's close
        // follow from that.
        Uni.finishModal(UniShowModalResult(confirm = true))
        compose.waitUntil(20_000) { backed }
        // Two rows under the external file URI means both picked images were stored.
        compose.waitUntil(10_000) { app.contentResolver.query(Uri.parse("content://media/external/file"), null, null, null, null)!!.use { it.count } == 2 }
    }
}
