/*
 * Posts a new tutorial through submitPayload to the app/add/tutorial path on a local server. It
 * expects userResponseCode to read 200 from the reply.
 */
package cn.valrorio.user.pages.user.course.add

import cn.valrorio.user.pages.user.userResponseCode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SubmitPayloadTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    @Test
    fun newTutorialIsSaved() = runBlocking {
        // The body follows the course add form: types and tags are lists, and each answer holds
        // its content and an image list, which is empty here.
        val body = mapOf(
            "id" to 0L,
            "types" to listOf("过户"),
            "title" to "如何过户",
            "tags" to listOf("过户"),
            "answers" to listOf(mapOf("content" to "带齐材料", "imgList" to emptyList<String>())),
        )
        // orEmpty turns a null reply into an empty string, so a missing reply fails on the code
        // comparison rather than on null.
        assertEquals(200, userResponseCode(submitPayload("app/add/tutorial", body).orEmpty()))
    }
}
