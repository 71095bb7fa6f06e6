/*
 * Tests the temp image page against a StandInServer started on port 0, meaning any free port,
 * whose base URL is put in the valrorio.server system property so that calls from both the test
 * and the page reach it. The test first uploads two photo URLs under token tk1 through
 * httpManager. It then composes the page with that token, deletes one photo in delete mode, and
 * polls the server for what it holds afterwards.
 */
package cn.valrorio.book.pages.book.car.album.temp_img

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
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
class TempImgPageTest {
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
    }

    @After
    fun tearDown() {
        server.stop()
        // Cleared after each test so the property, which is JVM-wide, does not point later tests
        // at a stopped server.
        System.clearProperty("valrorio.server")
    }

    /**
     * Posts tempImg/get for tk1, takes the first element of the data array and returns its carImgs
     * string, which is itself a JSON array; it throws if data is not a non-empty JSONArray.
     */
    private fun latestCarImgs(): String = runBlocking {
        (httpManager.post<Map<String, Any?>>("tempImg/get", mapOf("token" to "tk1"))["data"] as JSONArray).getJSONObject(0).getString("carImgs")
    }

    // Car photos sent earlier under the scanned token come back; deleting one sends the rest under the token.
    @Test
    fun deletingAPhotoSendsTheRestUnderTheToken() {
        runBlocking {
            httpManager.post<Map<String, Any?>>("tempImg/upload", mapOf("token" to "tk1",
                "carImgs" to JSONArray(listOf("https://img.example/a.jpg", "https://img.example/b.jpg")).toString()))
        }
        compose.setContent {
            UniPromptHost { BookCarAlbumTempImgTempImgPage(params = mapOf("token" to "tk1")) }
        }
        compose.onNodeWithText("删除").performClick()
        // Two 选择 nodes, one per uploaded photo, show that delete mode is on and both photos have
        // loaded from the server.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("选择").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("选择").onFirst().performClick()
        compose.onNodeWithText("删除所选(1)").performClick()
        // Polls the server because the page saves asynchronously; the length goes from 2 to 1 once
        // the rest is sent.
        compose.waitUntil(20_000) { JSONArray(latestCarImgs()).length() == 1 }

        // The test expects the first 选择 to belong to a.jpg, the first URL uploaded, so b.jpg is
        // the one left.
        assertEquals("https://img.example/b.jpg", JSONArray(latestCarImgs()).getString(0))
    }
}
