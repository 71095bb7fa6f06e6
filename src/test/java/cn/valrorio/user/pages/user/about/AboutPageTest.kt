/*
 * Renders the about page under Robolectric, with storage and Uni initialised before content is
 * set. It checks that the privacy row routes to the protocol page with index "2".
 */
package cn.valrorio.user.pages.user.about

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
class AboutPageTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
    }

    // As the user info page opens it: the privacy row opens the shared protocol page on its own index.
    @Test
    fun thePrivacyRowOpensTheProtocolPage() {
        var opened: Pair<String, Map<String, Any>>? = null
        // onNavigate records the route and params instead of navigating, so the whole pair can be
        // compared.
        compose.setContent { AboutPage(emptyMap(), onNavigate = { route, params -> opened = route to params }) }
        compose.onNodeWithText("隐私政策").performClick()
        // The index must be the string "2", not an Int, and the params map must hold nothing else.
        assertEquals("pages/common/protocol/protocol" to mapOf("index" to "2"), opened)
    }
}
