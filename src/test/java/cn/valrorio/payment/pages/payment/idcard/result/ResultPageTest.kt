/*
 * Renders the auth result page for a user who is set directly in the user service with a verified
 * identity. It checks the name, the masked ID number and the end date, and that renewal navigates
 * to the ID card page. No server is started: the values shown are the ones put into that identity.
 */
package cn.valrorio.payment.pages.payment.idcard.result

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.models.UserIdentity
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResultPageTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        // Puts the user id back to 0 after each test.
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // As the user home opens it for a verified user: the identity the user holds, the ID number masked; with its end
    // date within 30 days the renewal opens the ID card page.
    @Test
    fun theVerifiedIdentityIsShownAndRenewedWithinItsLastMonth() {
        // Ten days from today keeps the end date inside the last month whatever day the test runs,
        // so the renewal is offered.
        val endTime = LocalDate.now().plusDays(10).toString()
        val identity = UserIdentity(mapOf("status" to "已实名", "info" to mapOf("name" to "王小明", "idcard" to "320102199001011234", "endTime" to endTime)))
        userService.setRuntimeUser(userService.user.copy(userId = 7L, identity = identity))
        var route = ""
        compose.setContent { UniPromptHost { ResultPage(onNavigate = { r, _ -> route = r }) } }
        compose.onNodeWithText("王小明").assertExists()
        // The 18-digit number keeps its first 3 and last 3 digits, 320 and 234, with the 12
        // between masked.
        compose.onNodeWithText("320************234").assertExists()
        compose.onNodeWithText(endTime).assertExists()
        // performScrollTo brings the button into view before the click.
        compose.onNodeWithText("续期认证").performScrollTo().performClick()
        assertEquals("pages/payment/idcard/idcard", route)
    }
}
