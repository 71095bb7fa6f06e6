package cn.valrorio.shop.pages.shop.prize.like_person

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.utils.EventUtil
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
class ShopPrizeLikePersonPageTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
    }

    // The phones go back on the caller's event, but the page stays open while one of them is not a
    // phone number.
    @Test
    fun anUnfinishedPhoneIsHandedBackButKeepsThePageOpen() {
        var backed = false
        compose.setContent {
            ShopPrizeLikePersonPage(
                params = mapOf("event" to "prize.like.personPhone.select", "personType" to 2, "phoneList" to listOf(mapOf("phone" to "13800000000", "name" to ""))),
                onBack = { backed = true },
            )
        }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("13800000000").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("添加手机号").performClick()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("139")
        compose.onNodeWithText("确定").performClick()
        compose.waitForIdle()
        assertEquals(false, backed)
        assertEquals("请填写正确的手机号", Uni.promptState.value.toast?.title)
        val payload = EventUtil.consumeSticky("prize.like.personPhone.select") as Map<*, *>
        assertEquals(2, payload["personType"])
        assertEquals(listOf("13800000000", "139"), (payload["phoneList"] as List<*>).map { (it as Map<*, *>)["phone"] })
    }
}
