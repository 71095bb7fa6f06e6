/*
 * Calls MessageService directly, with no UI, against a fresh StandInServer as user 7. It checks
 * three things: a report submits; syncing the unread count returns the count and also fires
 * MESSAGE_NEW_MESSAGE_UPDATED with it; deleting an id the server does not hold returns false.
 * setUp must start the server and set its base URL before any call. tearDown stops the server and
 * clears the property.
 */
package cn.valrorio.msg.services

import cn.valrorio.common.constants.Events
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.msg.pages.msg.report.UserReportCreateDto
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MessageServiceTest {
    private lateinit var server: StandInServer
    /**
     * Taken from getInstance when the test object is built, before setUp starts the server.
     */
    private val messageService = MessageService.getInstance()

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    @Test
    fun reportIsSubmitted() = runBlocking {
        val ok = messageService.submitUserReport(
            UserReportCreateDto(targetId = 9L, images = listOf("https://static.example/a.png"), reason = listOf("广告"), reference = "刷屏")
        )
        assertTrue(ok)
    }

    @Test
    fun unreadCountIsSyncedToTheMessagePage() = runBlocking {
        var fired: Any? = null
        // The listener is removed right after the call, so events fired in later tests do not
        // reach it.
        val id = EventUtil.on(Events.MESSAGE_NEW_MESSAGE_UPDATED) { fired = it }
        val count = messageService.syncUnreadCount()
        EventUtil.off(Events.MESSAGE_NEW_MESSAGE_UPDATED, id)
        // The server starts empty, so the count is 0, returned as a Long and sent as a Long under
        // count.
        assertEquals(0L, count)
        assertEquals(mapOf("count" to 0L), fired)
    }

    @Test
    fun deletingAMessageTheServerDoesNotKnowFails() = runBlocking {
        // No message with this id was ever added to the fresh server.
        assertFalse(messageService.deleteMessage(424242L))
    }
}
