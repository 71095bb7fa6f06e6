/*
 * Sends feedback text with one image URL through submitFeedback to a local server as user id 7 and
 * expects response code 200. The images are passed in a Compose mutableStateListOf, the list type
 * submitFeedback takes.
 */
package cn.valrorio.user.pages.user.feedback

import androidx.compose.runtime.mutableStateListOf
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.user.pages.user.userResponseCode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SubmitFeedbackTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        // Sets user id 7 on the shared user before the feedback is sent.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    @Test
    fun feedbackWithImagesIsAccepted() = runBlocking {
        val response = submitFeedback("希望增加导出功能", mutableStateListOf("https://static.example/a.png"))
        // userResponseCode reads the code from the reply, so 200 here means the server accepted
        // the feedback.
        assertEquals(200, userResponseCode(response))
    }
}
