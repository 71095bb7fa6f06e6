/*
 * Checks three report actions against a LocalServer that returns the reply set for each path and
 * records each request body by path. Each test sets one reply, calls requestSaveReport, bindReport
 * or deleteReport, and then checks what was sent by decrypting the recorded "data" field. It also
 * checks the outcome through the toast in Uni.promptState or the number of times the back callback
 * ran. setUp must run first, since it initialises storage and Uni and sets userId 7 before any
 * request is built.
 */
package cn.valrorio.book.pages.book.car.detection.thirdparty

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.LocalServer
import cn.valrorio.core.services.SecurityService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThirdpartyReportTest {
    /**
     * A new server is made in setUp and closed in tearDown, so replies and recorded bodies never
     * carry over from one test to the next.
     */
    private lateinit var server: LocalServer
    private val logger = Logger("ThirdpartyReportTest")

    @Before
    fun setUp() {
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() = server.close()

    // The app sends its JSON encrypted as the "data" form field.
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // "保存并绑定" uploads the report with the bill as its binding.
    @Test
    fun savingAndBindingSendsTheBillAsBinding() = runBlocking {
        server.replies["/bill/upload/detectionReport"] = 200 to """{"code":200}"""

        // The assertions below expect the first state, 12, to come out as bindId, and the PDF URL
        // to appear in the sent JSON.
        val response = requestSaveReport(false, ThirdpartyPdf("link", listOf("https://r.example/1.pdf"), "是"), 1, mutableStateOf(12L), mutableStateOf(5L))

        // The code is read from the reply set above, {"code":200}, so 200 here means the reply
        // reached the caller.
        assertEquals(200, responseCode(response))
        val sent = sentJson("/bill/upload/detectionReport")
        assertTrue(sent.contains("\"bindId\":12"))
        assertTrue(sent.contains("1.pdf"))
    }

    // Binding the report tells the server which report the bill shows, then leaves the page.
    @Test
    fun bindingTheReportLeavesThePage() = runBlocking {
        server.replies["/bill/bind/detectionReport"] = 200 to """{"code":200}"""
        var backs = 0

        // coroutineScope returns only after every coroutine launched on this scope has finished,
        // so the checks below see the finished request, toast and back call.
        coroutineScope {
            bindReport(true, "绑定此报告", logger, mutableStateOf(12L), mutableStateOf(ThirdpartyReport(reportId = 31L)), this, mutableStateOf<() -> Unit>({ backs++ }))
        }

        assertTrue(sentJson("/bill/bind/detectionReport").contains("\"reportId\":31"))
        // The toast title is the action label with 成功 added: "绑定此报告" becomes "绑定此报告成功".
        assertEquals("绑定此报告成功", Uni.promptState.value.toast?.title)
        assertEquals(1, backs)
    }

    // A refused delete shows the server's message and stays on the page.
    @Test
    fun refusedDeleteShowsTheServerMessage() = runBlocking {
        // The delete goes through the upload path. A reply with code 500 and a msg must make the
        // msg the toast title.
        server.replies["/bill/upload/detectionReport"] = 200 to """{"code":500,"msg":"报告已锁定"}"""
        var backs = 0

        coroutineScope {
            deleteReport(logger, false, mutableStateOf(12L), mutableStateOf(5L), this, mutableStateOf<() -> Unit>({ backs++ }))
        }

        assertEquals("报告已锁定", Uni.promptState.value.toast?.title)
        // Zero back calls shows that a refused delete keeps the page open.
        assertEquals(0, backs)
    }
}
