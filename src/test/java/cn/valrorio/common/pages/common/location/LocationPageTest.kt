/*
 * Drives the location picker page in Compose under Robolectric and checks what it sends back
 * through EventUtil. Each test subscribes to the event name it passes in params, clicks entries by
 * their visible text, unsubscribes, and then compares everything received. The first test also
 * counts onBack calls, showing that one pick closes the page exactly once.
 */
package cn.valrorio.common.pages.common.location

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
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
class LocationPageTest {
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Uni.init(app)
        // Reset before each test so the tests start with no activity set, whatever an earlier test
        // left on this shared object.
        Uni.currentActivity = null
    }

    @Test
    fun pickedProvinceAndCityReachTheCallersEvent() {
        val received = mutableListOf<Any?>()
        val id = EventUtil.on("doc.location") { received += it }
        var backs = 0
        compose.setContent {
            UniPromptHost {
                // As the contacts record address opens it.
                CommonLocationPage(
                    params = mapOf("event" to "doc.location", "location" to mapOf("province" to "江苏", "city" to "南京")),
                    onBack = { backs++ }
                )
            }
        }
        // Picking a province and then one of its cities replaces the preset 江苏/南京, so only the new
        // pair is expected below.
        compose.onNodeWithText("安徽").performClick()
        compose.onNodeWithText("合肥").performClick()
        compose.waitForIdle()
        // Unsubscribed before the assertions so that a failing check still leaves no listener
        // registered.
        EventUtil.off("doc.location", id)
        assertEquals(listOf<Any?>(mapOf("province" to "安徽", "city" to "合肥")), received)
        assertEquals(1, backs)
    }

    @Test
    fun nationwideIsOfferedUnlessHidden() {
        val received = mutableListOf<Any?>()
        val id = EventUtil.on("filter.location") { received += it }
        // This is Compose state, so changing it below recomposes the page with the new
        // hideNationwide value without another setContent call.
        var hide by mutableStateOf(true)
        compose.setContent {
            UniPromptHost {
                CommonLocationPage(params = mapOf("event" to "filter.location", "hideNationwide" to hide), onBack = {})
            }
        }
        compose.onNodeWithText("全国").assertDoesNotExist()
        hide = false
        // Once 全国 is shown, one click picks it and fills both the province and the city.
        compose.onNodeWithText("全国").performClick()
        compose.waitForIdle()
        EventUtil.off("filter.location", id)
        assertEquals(listOf<Any?>(mapOf("province" to "全国", "city" to "全国")), received)
    }
}
