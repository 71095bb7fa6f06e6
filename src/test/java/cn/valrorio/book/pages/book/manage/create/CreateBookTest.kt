package cn.valrorio.book.pages.book.manage.create

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.bookManagerService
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
class CreateBookTest {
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
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
        bookManagerService.currentBookId = 0L
    }

    private fun openPage(onNavigate: (String, Map<String, Any>) -> Unit) {
        compose.setContent {
            UniPromptHost {
                BookManageCreatePage(params = mapOf("__routeAutoFocusRequestId" to 1L), onNavigate = onNavigate)
            }
        }
        compose.waitForIdle()
        // The name field takes input once the route reports it is ready.
        EventUtil.fire("main.routeAutoFocus.ready", mapOf("__routeAutoFocusRequestId" to 1L))
        compose.waitForIdle()
    }

    @Test
    fun aNamedBookIsCreatedAndSelected() {
        var route = ""
        openPage { path, _ -> route = path }
        compose.onNode(hasSetTextAction()).performTextInput("二手车行")
        compose.onNodeWithText("确定新建").performClick()
        compose.waitUntil(20_000) { route == "pages/MainPage" }
        val book = runBlocking {
            httpManager.post<Map<String, Any?>>("accountBook/get/book", mapOf("bookId" to bookManagerService.currentBookId))["data"] as JSONObject
        }
        assertEquals("二手车行", book.getString("bookName"))
    }

    @Test
    fun aBlankNameIsNotSent() {
        var route = ""
        openPage { path, _ -> route = path }
        compose.onNodeWithText("确定新建").performClick()
        compose.waitForIdle()
        assertEquals("请输入账本名称", Uni.promptState.value.toast?.title)
        assertEquals("", route)
    }
}
