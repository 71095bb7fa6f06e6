/*
 * Calls the article service directly against a local server and checks two cases. Adding an
 * article as user id 7 succeeds. Deleting as user id 0 fails with the message "用户信息失效".
 */
package cn.valrorio.shop.services

import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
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
class ShopArticleServiceTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        // Port 0 asks for any free port; baseUrl then reports the address actually bound.
        server = StandInServer.start(0)
        // Publishes the new server's address through this system property before any service call;
        // tearDown clears it again.
        System.setProperty("valrorio.server", server.baseUrl())
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        // The user is shared across tests, so the id goes back to 0 whatever the test set.
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun addedArticleIsSaved() = runBlocking {
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        // The store id goes in as a Long (5L), while deleteArticle below takes its id as a String.
        val result = ShopArticleService.getInstance().addArticle(5L, ShopArticle(title = "新车到店", desc = "欢迎看车"))
        assertTrue(result.message, result.success)
    }

    @Test
    fun signedOutUserCannotDelete() = runBlocking {
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
        val result = ShopArticleService.getInstance().deleteArticle("12")
        assertFalse(result.success)
        // The message is compared exactly, so any change to the failure text must be made here
        // too.
        assertEquals("用户信息失效", result.message)
    }
}
