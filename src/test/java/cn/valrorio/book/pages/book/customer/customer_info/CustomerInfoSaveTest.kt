/*
 * Tests the CustomerInfo edit page against a StandInServer. Each test creates a customer of book 5
 * over HTTP and renders the page with that customer and a book map. It then replaces the phone
 * field's text, taps 保存 and reads the customer back from the server. A valid new number must be
 * stored and onBack must run once; a three-digit number must leave the stored phone unchanged.
 */
package cn.valrorio.book.pages.book.customer.customer_info

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
class CustomerInfoSaveTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    /**
     * The add reply's data is a JSONObject. It is turned into a plain map keyed by its fields, id
     * included, so that it can be passed as the page's customer param.
     */
    private fun customer(): Map<String, Any?> = runBlocking {
        val data = httpManager.post<Map<String, Any?>>("customer/add/customer", mapOf("bookId" to 5L, "nickname" to "王先生", "phone" to "13800138000"))["data"] as JSONObject
        data.keys().asSequence().associateWith { data.get(it) }
    }

    /**
     * Reads the stored customer by id, so the assertions check what the server kept rather than
     * what the page shows.
     */
    private fun saved(id: Any?): JSONObject = runBlocking {
        httpManager.post<Map<String, Any?>>("customer/get/customer", mapOf("bookId" to 5L, "id" to id))["data"] as JSONObject
    }

    @Test
    fun editedCustomerIsSavedAndThePageCloses() {
        val customer = customer()
        var backs = 0
        compose.setContent {
            UniPromptHost {
                CustomerInfo(params = mapOf("book" to mapOf("bookId" to 5L), "customer" to customer), onBack = { backs++ })
            }
        }
        // The field is found by its current text, which relies on the page prefilling the phone
        // from the customer map.
        compose.onNodeWithText("13800138000").performTextReplacement("13900139000")
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(20_000) { backs == 1 }
        assertEquals("13900139000", saved(customer["id"]).getString("phone"))
    }

    @Test
    fun aWrongPhoneIsNotSent() {
        val customer = customer()
        compose.setContent {
            UniPromptHost {
                CustomerInfo(params = mapOf("book" to mapOf("bookId" to 5L), "customer" to customer))
            }
        }
        compose.onNodeWithText("13800138000").performTextReplacement("123")
        compose.onNodeWithText("保存").performClick()
        compose.waitForIdle()
        assertEquals("13800138000", saved(customer["id"]).getString("phone"))
    }
}
