/*
 * Composes the article details page straight from params, with no server, and checks which mode
 * offers 编辑. The view test passes a map with channelId 0 and storeId 5 and records where 编辑
 * navigates. The preview test passes neither and expects no 编辑.
 */
package cn.valrorio.shop.pages.shop.popularize.article.details

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopPopularizeArticleDetailsPageTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
    }

    // A viewed article of the shop's own channel shows its text and opens the editor on "编辑".
    @Test
    fun aShopArticleIsShownAndOpensTheEditor() {
        var opened: Pair<String, Map<String, Any?>>? = null
        // Passed as a plain map; channelId 0 is the shop's own channel, which is the case where 编辑
        // is offered.
        val article = mapOf("id" to "3", "title" to "新车到店", "channelId" to "0", "allList" to listOf("欢迎看车"))
        compose.setContent {
            ShopPopularizeArticleDetailsPage(params = mapOf("mode" to "view", "storeId" to 5L, "article" to article), onNavigate = { route, p -> opened = route to p })
        }
        compose.onNodeWithText("欢迎看车").assertExists()
        compose.onNodeWithText("编辑").performClick()
        // Lets the click's callback run before opened is read.
        compose.waitForIdle()
        assertEquals("pages/shop/popularize/article/create/create", opened?.first)
        assertEquals("edit", opened?.second?.get("mode"))
    }

    // A preview from the editor offers no edit.
    @Test
    fun aPreviewHasNoEdit() {
        compose.setContent {
            // Uses the preview mode with no storeId or channelId.
            ShopPopularizeArticleDetailsPage(params = mapOf("mode" to "preview", "article" to mapOf("id" to "3", "title" to "新车到店", "allList" to listOf("欢迎看车"))))
        }
        compose.onNodeWithText("新车到店").assertExists()
        compose.onNodeWithText("编辑").assertDoesNotExist()
    }
}
