/*
 * Seeds two stores through the server, one for user 9 and one for user 8, then opens the shops
 * page in 查看 mode for user 9. The test checks that only user 9's store is listed, under the TA的店铺
 * title. Setup sets the valrorio.server property to the StandInServer's base URL and signs in user
 * 7, so the page is showing another trader's shops.
 */
package cn.valrorio.discover.pages.discover.citywide.shops

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.runBlocking
import org.junit.After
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
class ShopsPageTest {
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
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    @Test
    fun anotherTradersShopsAreListedUnderTheirTitle() {
        runBlocking {
            // Both stores are added before the page is composed, so its first load already sees
            // them; the user 8 store is the one that must be filtered out.
            httpManager.post<Map<String, Any?>>("stores/add", mapOf("userId" to 9L, "storeName" to "老王车行"))
            httpManager.post<Map<String, Any?>>("stores/add", mapOf("userId" to 8L, "storeName" to "别家车行"))
        }
        compose.setContent { DiscoverCitywideShopsPage(params = mapOf("type" to "查看", "userId" to 9L)) }
        // The list loads asynchronously, so the test polls for up to 20 seconds until a node with
        // the store name appears.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("老王车行")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("TA的店铺").assertExists()
        compose.onNodeWithText("别家车行").assertDoesNotExist()
    }
}
