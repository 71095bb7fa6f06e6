/*
 * Adds a tutorial on a local server and finds it in the list that fetchTutorials returns. It then
 * renders the details page with that tutorial encoded as a JSON string under "course". The test
 * checks that the title and answer are shown, then opens the share drawer and copies the link. It
 * compares the clipboard with a link built from the tutorial's id. tearDown hides the toast that
 * the copy leaves before stopping the server.
 */
package cn.valrorio.user.pages.user.course.details

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.user.pages.user.course.course.fetchTutorials
import cn.valrorio.user.pages.user.jsonObjectString
import cn.valrorio.user.pages.user.userListValue
import cn.valrorio.user.pages.user.userMapValue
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
class CourseDetailsPageTest {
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
    }

    @After
    fun tearDown() {
        Uni.hideToast()
        server.stop()
        System.clearProperty("valrorio.server")
    }

    // As the course list opens it: the tutorial the list loaded, its answer shown; its share link copied from the
    // share drawer names the tutorial.
    @Test
    fun theTutorialIsShownAndItsLinkCopied() {
        val item = runBlocking {
            // The course add page's submit, then the course list's load (beside the server's own courses).
            httpManager.post<Map<String, Any?>>(
                "app/add/tutorial",
                mapOf("id" to 0L, "types" to listOf("账本"), "title" to "如何过户", "tags" to listOf("过户"),
                    "answers" to listOf(mapOf("content" to "先去车管所", "imgList" to emptyList<String>()))),
            )
            // The list also holds the server's own courses, so the new tutorial is found by title;
            // single fails if none or several match.
            userListValue(userMapValue(fetchTutorials(1L, 1, mutableStateOf("")), "data")!!, "list").single { it["title"] == "如何过户" }
        }
        // The page takes the course as a JSON string, not as a map.
        compose.setContent { CourseDetailsPage(mapOf("course" to jsonObjectString(item))) }
        compose.onNodeWithText("如何过户").assertExists()
        compose.onNodeWithText("先去车管所").assertExists()
        compose.onNodeWithText("分享").performClick()
        compose.onNodeWithText("复制链接").performClick()
        // Waiting for this toast ensures the copy has finished before the clipboard is read.
        compose.waitUntil(5_000) { Uni.promptState.value.toast?.title == "已复制到剪贴板" }
        // The id in the expected link is the one the server assigned, so it is read from the
        // fetched item rather than from the submitted body.
        assertEquals("https://h5.sample.example/h5/course/index.html?id=${item["id"]}", Uni.getClipboardData())
    }
}
