/*
 * Composes the article editor on its own against a StandInServer, types a title and a text, saves,
 * and reads the shop's articles back from the server. setUp points the app at the server through
 * the valrorio.server property and signs in user 7; tearDown stops the server and clears the
 * property.
 */
package cn.valrorio.shop.pages.shop.popularize.article.create

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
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
class ShopPopularizeArticleCreatePageTest {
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
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    @Test
    fun aSavedArticleIsAddedToTheStore() {
        var closed = false
        // storeId 5 in params is the shop the article is saved to; onBack sets closed when the
        // editor leaves.
        compose.setContent { ShopPopularizeArticleCreatePage(params = mapOf("storeId" to 5L), onBack = { closed = true }) }
        // Field 0 is the title and field 1 the text.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("新车到店")
        fields[1].performTextInput("欢迎看车")
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(20_000) { closed }
        // The read uses the same user 7 and store 5 that the editor saved under, so the texts
        // below must appear in its data.
        val saved = runBlocking { getHttpManager().post<Map<String, Any?>>("stores/get/articles", mapOf("userId" to 7L, "storeId" to 5L)) }
        assertTrue(saved["data"].toString().contains("新车到店"))
        assertTrue(saved["data"].toString().contains("欢迎看车"))
    }
}
