/*
 * Shows the follow-record page for customer 21 in book 5 with callback id records.cb, types one
 * follow text, taps 保存 and waits for the page to go back. The payload the page fires on records.cb
 * must hold a follow with a positive id. That id, fetched again from customer/get/followRecord,
 * must carry the same details and customerId 21.
 */
package cn.valrorio.book.pages.book.car.customer.records

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
class CarCustomerRecordsPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    // A follow record entered for a customer is saved on the server and handed back to the opener.
    @Test
    fun enteredFollowRecordIsSavedForTheCustomer() {
        val results = mutableListOf<Any?>()
        // Registered before the page is composed so that the payload fired on save is caught; the
        // page learns this id from the callbackId param.
        EventUtil.on("records.cb") { results += it }
        var backs = 0
        compose.setContent {
            UniPromptHost {
                BookCarCustomerRecordsRecordsPage(
                    params = mapOf("customerId" to 21L, "bookId" to 5L, "callbackId" to "records.cb", "index" to 0),
                    onBack = { backs++ }
                )
            }
        }
        compose.waitForIdle()
        // onNode needs exactly one node with a set-text action, so the page must offer a single
        // text field.
        compose.onNode(hasSetTextAction()).performTextInput("客户下周来看车")
        compose.onNodeWithText("保存").performClick()
        compose.waitUntil(20_000) { backs == 1 }

        // single() fails unless the page fired records.cb exactly once, and the casts fail if the
        // payload is not a map holding a follow map.
        val follow = (results.single() as Map<*, *>)["follow"] as Map<*, *>
        val id = follow["id"] as Long
        // A positive id shows the server assigned one when the record was saved.
        assertTrue(id > 0)
        val saved = runBlocking {
            httpManager.post<Map<String, Any?>>("customer/get/followRecord", mapOf("id" to id))["data"] as JSONObject
        }
        assertEquals("客户下周来看车", saved.getString("details"))
        assertEquals(21L, saved.getLong("customerId"))
    }
}
