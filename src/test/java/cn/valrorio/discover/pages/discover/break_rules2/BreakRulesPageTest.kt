/*
 * Tests the sample button of the break-rules query page. The test content stands in for the
 * router: when the page calls onNavigate, the route and params are recorded and the params are
 * stored in state. That recomposition swaps the query page for the result page with those params,
 * so the whole path from button to result is exercised.
 */
package cn.valrorio.discover.pages.discover.break_rules2

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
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
class BreakRulesPageTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Resets Uni's prompt state that earlier tests may have left: any open modal is finished and
     * any loading is hidden.
     */
    @Before
    fun setUp() {
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
    }

    @Test
    fun theSampleOpensTheResultPageWithTheSamplePlate() {
        val opened = mutableListOf<Pair<String, Map<String, Any?>>>()
        val result = mutableStateOf<Map<String, Any?>?>(null)
        compose.setContent {
            val params = result.value
            if (params == null) {
                // Setting the state here makes the content switch to the result page on the next
                // composition.
                DiscoverBreakRules2BreakRulesPage(onNavigate = { route, routeParams -> opened += route to routeParams; result.value = routeParams })
            } else {
                DiscoverBreakRules2ResultPage(params = params)
            }
        }
        compose.waitForIdle()
        // The button may lie below the visible area, so it is scrolled into view before the tap.
        compose.onNodeWithText("查看样例").performScrollTo().performClick()
        compose.waitForIdle()
        // single() also checks that exactly one navigation happened.
        assertEquals("pages/discover/break-rules2/result", opened.single().first)
        // The result page's title is made of the sample plate followed by "查询结果".
        compose.onNodeWithText("沪A88888 查询结果").assertExists()
    }
}
