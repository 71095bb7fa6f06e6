/*
 * Renders the invoice details page for an issued invoice and checks the address given to its
 * WebView. No server is needed: the invoice is passed in as route params built by
 * FapiaoItem.toRouteMap. A recursive search of the activity's view tree finds the WebView, and
 * Robolectric's shadow reports the last URL it was asked to load.
 */
package cn.valrorio.payment.pages.payment.fapiao.details

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.models.FapiaoItem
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
class FapiaoDetailsPageTest {
    /**
     * An activity-backed rule, so the test can reach the activity's window and decor view.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun setUp() {
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
    }

    /**
     * Depth-first search that returns the view itself if it is a WebView, else the first WebView
     * found among its children in order; it returns null when there is none.
     */
    private fun webView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    // As the issued tab's 点击查看 opens it: the invoice's PDF shown through the PDF viewer (the page's WebView is given
    // the viewer's address; its content can't load here).
    @Test
    fun theInvoicesPdfIsOpenedInTheViewer() {
        // The file address has a space in it, so the test also covers how the page encodes it.
        val fapiao = FapiaoItem(mapOf("id" to 5L, "name" to "宏达车行", "amount" to "599", "fapiao" to "https://files.example/f 1.pdf")).toRouteMap()
        @Suppress("UNCHECKED_CAST")
        compose.setContent { FapiaoDetailsPage(mapOf("fapiao" to fapiao, "returnIndex" to 2) as Map<String, Any>) }
        // Waiting for idle lets the composition attach the WebView and issue its load before the
        // tree is searched.
        compose.waitForIdle()
        val shown = webView(compose.activity.window.decorView)!!
        // The file address travels as the viewer's url query parameter, form-encoded: each ":"
        // becomes %3A, each "/" becomes %2F and the space becomes "+".
        assertEquals("https://pdf-viewer.example/pdf/pdf.html?url=https%3A%2F%2Ffiles.example%2Ff+1.pdf", shadowOf(shown).lastLoadedUrl)
    }
}
