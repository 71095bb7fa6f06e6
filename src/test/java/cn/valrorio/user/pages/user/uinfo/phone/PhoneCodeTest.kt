/*
 * Calls contactCodeResponse directly, with no UI, to check that a phone number padded with spaces
 * is trimmed before the code request. A StandInServer is started and valrorio.server set in setUp,
 * then both are undone in tearDown. The test checks the result with userResponseCode and confirms
 * that the server holds a code under the unpadded number.
 */
package cn.valrorio.user.pages.user.uinfo.phone

import cn.valrorio.user.pages.user.userResponseCode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PhoneCodeTest {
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
    fun contactCodeGoesToTheTrimmedNumber() = runBlocking {
        // The number has a space on each side.
        val response = contactCodeResponse(" 13800000000 ")
        assertEquals(200, userResponseCode(response))
        // A code exists only under the trimmed number, so a request sent with the spaces would
        // leave this null.
        assertNotNull(server.codeFor("13800000000"))
    }
}
