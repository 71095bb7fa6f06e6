/*
 * Renders three common pages inside UniPromptHost and checks their visible text, the events they
 * send and their calls to onBack or onNavigate. The sort page sends the chosen option on its event
 * and closes once. With setSort it shows a button that routes to the car sort page. The protocol
 * page shows a title for its index and closes when given neither an index nor a URL. The image
 * preview reports that there is nothing to show for an empty list.
 */
package cn.valrorio.common.pages.common

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.pages.common.image_preview.CommonImagePreviewPage
import cn.valrorio.common.pages.common.protocol.CommonProtocolPage
import cn.valrorio.common.pages.common.sort.CommonSortPage
import cn.valrorio.common.utils.EventUtil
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
class CommonPagesTest {
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Uni.init(app)
        // Clears any activity left set by an earlier test, so each page runs without one.
        Uni.currentActivity = null
    }

    @Test
    fun sortPageSendsTheChosenItemAndCloses() {
        val received = mutableListOf<Any?>()
        // EventUtil.on returns the listener id that EventUtil.off needs later to remove this
        // listener.
        val id = EventUtil.on("sortTest") { received += it }
        var backs = 0
        compose.setContent {
            UniPromptHost {
                // The current choice 最新上架 is shown; without setSort, the settings button must be
                // absent.
                CommonSortPage(params = mapOf("data" to mapOf("event" to "sortTest", "cur" to "最新上架")), onBack = { backs++ })
            }
        }
        compose.onNodeWithText("最新上架").assertIsDisplayed()
        compose.onNodeWithText("设置客户查看排序").assertDoesNotExist()
        // Scrolled to first, since the option may lie below the visible part of the list and would
        // not take the click.
        compose.onNodeWithText("里程最少").performScrollTo().performClick()
        compose.waitForIdle()
        EventUtil.off("sortTest", id)
        // Exactly one event carrying the option's text, and exactly one back call.
        assertEquals(listOf<Any?>("里程最少"), received)
        assertEquals(1, backs)
    }

    @Test
    fun sortPageSettingButtonOpensTheCarSortPage() {
        val routes = mutableListOf<String>()
        compose.setContent {
            UniPromptHost {
                // setSort is passed as the string "true", and the button's click routes to the car
                // sort page.
                CommonSortPage(params = mapOf("setSort" to "true"), onBack = {}, onNavigate = { path, _ -> routes += path })
            }
        }
        compose.onNodeWithText("设置客户查看排序").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(listOf("pages/shop/car/sort/sort"), routes)
    }

    @Test
    fun protocolPageShowsTheTitleOfItsIndex() {
        var backs = 0
        compose.setContent {
            UniPromptHost {
                // A 60-second load delay, far longer than the test, means that only what the page
                // shows before loading is checked.
                CommonProtocolPage(params = mapOf("index" to "2"), onBack = { backs++ }, loadDelayMs = 60_000L)
            }
        }
        // Index 2 shows the title 隐私政策.
        compose.onNodeWithText("隐私政策").assertIsDisplayed()
        assertEquals(0, backs)
    }

    @Test
    fun protocolPageWithoutIndexOrUrlCloses() {
        // With empty params the page calls onBack once, on its own, once composition settles.
        var backs = 0
        compose.setContent {
            UniPromptHost {
                CommonProtocolPage(params = emptyMap(), onBack = { backs++ })
            }
        }
        compose.waitForIdle()
        assertEquals(1, backs)
    }

    @Test
    fun imagePreviewWithoutUrlsSaysThereIsNothingToShow() {
        compose.setContent {
            UniPromptHost {
                // An empty list of URLs brings up the empty-state text instead of any image.
                CommonImagePreviewPage(params = mapOf("urls" to emptyList<String>()), onBack = {})
            }
        }
        compose.onNodeWithText("暂无可预览图片").assertIsDisplayed()
    }
}
