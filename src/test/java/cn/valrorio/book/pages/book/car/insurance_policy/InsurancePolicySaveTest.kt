/*
 * Opens BookCarInsurancePolicyInsurancePolicyPage for a 商业险 policy on a bill created on the
 * StandInServer, with both overview and modify rights and the saved policy passed as JSON text.
 * The test taps 修改 to leave the preview, taps 保存 and waits for onBack. It then checks two things:
 * the policy text emitted through EventUtil under "policy_cb", and the bill's
 * commercialInsurancePolicy field read from bill/get/detail. setUp points httpManager at the
 * server and sets userId 7; tearDown undoes both.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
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
class InsurancePolicySaveTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        // httpManager posts go to the URL in this property, so it must be set before the bill is
        // created; tearDown clears it.
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // A saved policy opens as a preview; "修改" then "保存" stores the edited photos on the bill as the
    // commercial policy and hands the policy text back to the opening page.
    @Test
    fun editedPolicyPhotosAreSavedOnTheBill() {
        val billId = runBlocking {
            (httpManager.post<Map<String, Any?>>("bill/add", mapOf("userId" to 7L, "bookId" to 5L, "carSystem" to "奥迪A6L"))["data"] as JSONObject).getLong("billId")
        }
        var handed: Any? = null
        // Registered before rendering so the emit on save is caught, and removed after onBack.
        val listener = EventUtil.on("policy_cb") { handed = it }
        var backs = 0
        compose.setContent {
            UniPromptHost {
                // type 商业险 is the case under which the saved photos are expected in the bill's
                // commercialInsurancePolicy field.
                BookCarInsurancePolicyInsurancePolicyPage(
                    params = mapOf(
                        "type" to "商业险", "billId" to billId, "bookId" to 5L, "overviewAuth" to true, "modifyAuth" to true,
                        "insurancePolicy" to """{"name":"img","value":["https://img.example/p.jpg"]}""", "callbackId" to "policy_cb",
                    ),
                    onBack = { backs++ },
                )
            }
        }
        compose.waitForIdle()
        compose.onNodeWithText("修改").performClick()
        // Lets the edit view compose after 修改 before 保存 is looked up.
        compose.waitForIdle()
        // Two nodes read 保存 once editing, and this test taps the one at index 1.
        compose.onAllNodesWithText("保存")[1].performClick()
        compose.waitUntil(20_000) { backs == 1 }
        EventUtil.off("policy_cb", listener)

        // The text is {"name":"img","value":[...]} (org.json writes "/" as "\/").
        val handedText = JSONObject((handed as Map<*, *>)["insurancePolicy"] as String)
        assertEquals("img", handedText.getString("name"))
        // Parsing the text undoes the escaping, so the URL compares equal to the one passed in.
        assertEquals("https://img.example/p.jpg", handedText.getJSONArray("value").getString(0))
        val bill = runBlocking {
            httpManager.post<Map<String, Any?>>("bill/get/detail", mapOf("userId" to 7L, "billId" to billId, "bookId" to 5L))["data"] as JSONObject
        }
        // The name "img" from the passed policy must reach the bill's commercial policy field.
        assertEquals("img", bill.getJSONObject("commercialInsurancePolicy").getString("name"))
    }
}
