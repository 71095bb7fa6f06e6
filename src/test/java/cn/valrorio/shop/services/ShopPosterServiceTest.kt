/*
 * Checks against a local server that a poster hidden through the poster service is still marked
 * hidden when the store's posters are fetched again. setUp starts the server, sets the server
 * property and gives the runtime user id 7 before each test. tearDown stops the server and clears
 * the property.
 */
package cn.valrorio.shop.services

import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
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
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ShopPosterServiceTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    // A hidden poster comes back hidden when the posters are loaded again (the poster page leaves hidden ones out).
    @Test
    fun aHiddenPosterStaysHiddenOnReload() = runBlocking {
        // The !! makes the test fail at once if the upload returns null instead of a poster.
        val poster = shopPosterService.uploadPoster("poster.png", 5L)!!
        // The test treats any non-blank string returned by hidePoster as success.
        assertTrue(shopPosterService.hidePoster(poster.id, "自定义", false, 5L).isNotBlank())
        // getPosters returns groups that each hold a list. Flattening them and using single on the
        // id fails if the poster is missing or appears more than once.
        val reloaded = shopPosterService.getPosters("", "", 5L).flatMap { it.list }.single { it.id == poster.id }
        assertEquals(true, reloaded.isHidden)
    }
}
