/*
 * Renders UcenterUinfoLogoutPage with no server and checks that its notice text is shown and that
 * 下一步 calls onNavigate with the reason page's route. Navigation is captured in a local variable
 * instead of going through a router.
 */
package cn.valrorio.user.pages.user.uinfo.logout.logout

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
class LogoutPageTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
    }

    // As the user info page's 注销账号 opens it: the notice, whose next step opens the reason page.
    @Test
    fun theNextStepOpensTheReasonPage() {
        var opened: String? = null
        compose.setContent { UcenterUinfoLogoutPage(emptyMap(), onNavigate = { route, _ -> opened = route }) }
        compose.onNodeWithText("在注销前请您仔细确认以下须知：").assertExists()
        compose.onNodeWithText("下一步").performClick()
        // The route must equal the exact string passed to onNavigate.
        assertEquals("pages/user/uinfo/logout/reason/reason", opened)
    }
}
