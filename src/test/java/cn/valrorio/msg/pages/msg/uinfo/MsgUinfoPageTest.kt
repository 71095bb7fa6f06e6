/*
 * Renders MsgUinfoPage on its own with a uinfo map for another user. It checks that the name and
 * phone are shown and that 拨打电话 starts a dial intent for that phone. No server is started;
 * everything the page shows comes through its params. setUp readies storage and Uni with the
 * Robolectric application.
 */
package cn.valrorio.msg.pages.msg.uinfo

import android.app.Application
import android.content.Intent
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MsgUinfoPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
    }

    // As the chat page opens it for the other user: their name and phone, and 拨打电话 dials that phone.
    @Test
    fun theContactIsShownAndCalled() {
        val uinfo = mapOf("userId" to 8L, "phone" to "13800000061", "nickname" to "老王", "portraitUrl" to "")
        compose.setContent { MsgUinfoPage(mapOf("uinfo" to uinfo)) }
        compose.onNodeWithText("老王").assertExists()
        compose.onNodeWithText("13800000061").assertExists()
        compose.onNodeWithText("拨打电话").performClick()
        // Robolectric's shadow of the application records started activities; nextStartedActivity
        // returns the next one not yet taken, or null if there is none.
        val dial = shadowOf(app).nextStartedActivity
        // Action and data are compared as one pair, so a missing intent fails with both values
        // shown as null.
        assertEquals(Intent.ACTION_DIAL to "tel:13800000061", dial?.action to dial?.dataString)
    }
}
