/*
 * Checks which URLs the web page's navigation handler consumes. An https link returns false, so
 * the WebView loads it itself. A pay-scheme link whose app is not installed returns true and shows
 * a tip toast instead.
 */
package cn.valrorio.common.pages.common.webpage

import android.app.Application
import android.net.Uri
import android.webkit.WebView
import cn.valrorio.common.utils.Uni
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebPageNavigationTest {
    @Test
    fun webLinksStayInThePageAndAPayLinkWithoutItsAppIsConsumedWithATip() {
        val app = RuntimeEnvironment.getApplication()
        Uni.init(app)
        // Makes startActivity throw when no installed activity matches the intent, so the pay link
        // finds no app to open it.
        shadowOf(app).checkActivities(true)
        val view = WebView(app)

        assertFalse(handleCommonWebPageNavigation(view, Uri.parse("https://example.com/pay")))
        assertTrue(handleCommonWebPageNavigation(view, Uri.parse("weixin://wap/pay?prepayid=1")))
        assertEquals("请先安装微信后再试", Uni.promptState.value.toast?.title)
    }
}
