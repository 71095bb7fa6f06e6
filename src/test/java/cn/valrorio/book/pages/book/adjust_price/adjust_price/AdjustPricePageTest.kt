/*
 * Renders the adjust-price page on its own inside UniPromptHost against a local StandInServer,
 * with no launcher. Setup starts the server and points the valrorio.server property at it. It then
 * initializes storage, Uni and the auth, login and database services, signs in, creates a book,
 * signs in again and selects the book. tearDown undoes the server, the property, the user and the
 * books. Each test taps 确定调价 and reads the toast title from Uni's prompt state.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.authService
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.loginService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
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
class AdjustPricePageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private var bookId = 0L

    @Before
    fun setUp() {
        // Port 0 lets the server take any free port, and baseUrl() reports the port it got.
        server = StandInServer.start(0)
        // Set before any request below is made.
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        Uni.hideToast()
        authService.init(app)
        loginService.init(app)
        dbManager.init(app)
        runBlocking {
            signIn()
            val created = httpManager.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userService.runtimeUserId, "bookName" to "二手车行"))
            bookId = (created["data"] as JSONObject).getLong("bookId")
            signIn()
        }
        bookManagerService.selectBook(bookId)
    }

    private suspend fun signIn() {
        authService.sendCode(PHONE)
        // Uses the code the server issued for PHONE. The !! fails setup if the server holds none.
        authService.login(PHONE, server.codeFor(PHONE)!!)
        // The session check a sign-in starts could race the next sign-in into its "signed in elsewhere" modal over the page.
        authService.stopSessionMonitor()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        // Clearing the runtime user and the books keeps this test's account and book from carrying
        // into the next test.
        userService.setRuntimeUser(null)
        bookManagerService.initializeBooks(emptyList(), lastBookId = 0L, showBookset = false)
    }

    @Test
    fun savingWithoutCarsAsksForCars() {
        compose.setContent {
            UniPromptHost { BookAdjustPriceAdjustPriceAdjustPricePage(params = mapOf("isBook" to true)) }
        }
        compose.waitForIdle()
        compose.onNodeWithText("确定调价").performClick()
        compose.waitForIdle()
        // With no cars chosen, the page answers with 请选择车辆 as a toast, not as a modal.
        assertEquals("请选择车辆", Uni.promptState.value.toast?.title)
    }

    @Test
    fun carsHandedBackWithoutAPriceAskForAPrice() {
        // The cars page hands the chosen ids back on "adjust-price.cars" while this page is away.
        EventUtil.fireSticky("adjust-price.cars", mapOf("isStock" to true, "ids" to listOf(11L, 12L)))
        compose.setContent {
            UniPromptHost { BookAdjustPriceAdjustPriceAdjustPricePage(params = mapOf("isBook" to true)) }
        }
        compose.waitForIdle()
        compose.onNodeWithText("确定调价").performClick()
        compose.waitForIdle()
        // Once cars are present, the check moves on to the missing price and answers 请填写价格.
        assertEquals("请填写价格", Uni.promptState.value.toast?.title)
    }
}

private const val PHONE = "13800000001"
