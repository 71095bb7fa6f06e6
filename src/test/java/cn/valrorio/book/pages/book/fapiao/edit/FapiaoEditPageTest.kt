/*
 * Drives the invoice edit page under Robolectric against a local HTTP server started by
 * StandInServer. setUp starts the server, points the app at it through the valrorio.server
 * property, and prepares storage, Uni, the database and a runtime user with id 7. tearDown undoes
 * each of these. The test posts a company for book 5, renders the page inside UniPromptHost with a
 * book, a bill and a prefilled fapiao map, and waits for the company to show as buyer. It then
 * taps 下一步 and checks the route and fapiao map the page hands to onNavigate.
 */
package cn.valrorio.book.pages.book.fapiao.edit

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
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
class FapiaoEditPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // Uni keeps its state across test classes, so its modal and loading cover are reset before
        // anything renders.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        // The address comes from baseUrl() after the server has started, so the property gets
        // whatever address the server reports.
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
        dbManager.init(RuntimeEnvironment.getApplication())
        // Id 7 is also the userId the company below is posted under; tearDown puts it back to 0.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        // Stopping the server and clearing the property and user leaves the next class to build
        // its own setup.
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    @Test
    fun theInvoiceIsSavedWithTheBooksCompanyAndOpensThePreview() {
        // runBlocking waits for the post to finish, so the company exists on the server before the
        // page is composed.
        runBlocking { httpManager.post<Map<String, Any?>>("book/fapiao/addCompany", mapOf("userId" to 7L, "bookId" to 5L, "sName" to "宏达车行", "sTaxno" to "91110000")) }
        val template = mapOf(
            "type" to 0, "bName" to "王先生", "bIdcard" to "110101199001011234", "carPrice" to "88000", "regNum" to "R1",
            "carType" to "小型轿车", "carOffice" to "北京车管所"
        )
        // Stays null until onNavigate fires; the second wait polls it.
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent {
            UniPromptHost {
                BookFapiaoEditEditPage(
                    params = mapOf("book" to mapOf("bookId" to 5L), "bill" to mapOf("billId" to 9L, "carVIN" to "LVIN123", "licenseNumber" to "京A12345", "carSystem" to "宝马X5"), "type" to 0, "fapiao" to template),
                    onNavigate = { route, args -> opened = route to args }
                )
            }
        }
        // The buyer line names the posted company, so the page has loaded it before 下一步 is tapped;
        // waitUntil fails after 20 000 ms.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("买方：宏达车行")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("下一步").performClick()
        compose.waitUntil(20_000) { opened != null }
        assertEquals("pages/book/fapiao/preview/preview", opened!!.first)
        // The bill's carVIN arrives in the fapiao map as vin, and the posted company name arrives
        // as sName.
        val fapiao = opened!!.second["fapiao"] as Map<*, *>
        assertEquals("LVIN123", fapiao["vin"])
        assertEquals("宏达车行", fapiao["sName"])
    }
}
