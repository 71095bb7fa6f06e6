/*
 * Fills in the Douyin account form of the live-streaming pages and submits it. A personal account
 * goes through the confirmation modal and ends up as the one account the server holds, while a
 * company account without a licence photo is stopped with a toast. Fields are found by their
 * text-input action and filled by index. Setup starts a local server, points valrorio.server at it
 * and signs user 7 in; teardown ends any modal and undoes the rest.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.payment.services.paymentService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
class DyInfoPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        Uni.finishModal(UniShowModalResult())
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun aPersonalAccountIsSubmittedForReview() {
        var closed = false
        compose.setContent { UniPromptHost { PaymentLiveStreamingDyInfoPage(onBack = { closed = true }) } }
        val fields = compose.onAllNodes(hasSetTextAction())
        // Fields 0 and 1 become the account and name read back at the end.
        fields[0].performTextInput("dy123")
        fields[1].performTextInput("张三")
        fields[2].performTextInput("110101199001011234")
        compose.onNodeWithText("提交审核").performClick()
        // The tap's modal must be showing before it can be answered, hence the wait for idle
        // first.
        compose.waitForIdle()
        // Answers the confirmation with confirm, which lets the submit go on to the server.
        Uni.finishModal(UniShowModalResult(confirm = true))
        // Twenty seconds, twice the other waits, for the request and the close that follow the
        // confirmation.
        compose.waitUntil(20_000) { closed }
        // single() also holds that exactly one account was stored.
        val account = runBlocking { paymentService.getDyAccounts() }.single()
        assertEquals("dy123", account.account)
        assertEquals("张三", account.name)
    }

    @Test
    fun aCompanyAccountNeedsItsLicencePhoto() {
        compose.setContent { UniPromptHost { PaymentLiveStreamingDyInfoPage() } }
        // Switches the form to a company account before the fields are filled.
        compose.onNodeWithText("企业号").performClick()
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("dy123")
        fields[1].performTextInput("车行")
        fields[2].performTextInput("91110000")
        compose.onNodeWithText("提交审核").performClick()
        compose.waitForIdle()
        // Read from the prompt state, not the screen: the toast's title is checked without finding
        // its node.
        assertEquals("请上传营业执照照片", Uni.promptState.value.toast?.title)
    }
}
