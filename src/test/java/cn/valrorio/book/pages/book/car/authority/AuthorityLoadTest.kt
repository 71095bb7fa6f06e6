/*
 * Tests the default authority load and save functions directly, without composing a page, against
 * a LocalServer. Each test sets a canned reply for one path and calls the function with the shared
 * routeState. It then checks the decrypted request and the state or toast the function leaves.
 * routeState carries type 默认 and a book map whose bookId 5 the load sends. setUp sets the runtime
 * user id 7.
 */
package cn.valrorio.book.pages.book.car.authority

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.LocalServer
import cn.valrorio.core.services.SecurityService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthorityLoadTest {
    private lateinit var server: LocalServer
    /**
     * JUnit makes a new instance for each test, so this state starts the same in both and nothing
     * carries over.
     */
    private val routeState = mutableStateOf(AuthorityRouteState(type = "默认", book = mapOf("bookId" to 5L)))

    @Before
    fun setUp() {
        server = LocalServer()
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() = server.close()

    // The app sends its JSON encrypted as the "data" form field.
    private fun sentJson(path: String): String =
        SecurityService.aesDecrypt(URLDecoder.decode(server.bodies[path].orEmpty().removePrefix("data="), "UTF-8")).toString()

    // The default authority of the book is loaded into the page: the bill-wide flags and the custom
    // roles, whose own flags lie over an all-false set.
    @Test
    fun defaultAuthorityOfTheBookIsLoaded() = runBlocking {
        server.replies["/bill/get/default/authority"] = 200 to
            """{"code":200,"data":{"delCar":true,"roles":[{"id":9,"role":"店长","auth":{"modifyPrice":true}}]}}"""
        // Starts with delCar false so that true after loading shows the reply replaced it.
        val authority = mutableStateOf<Map<String, Any?>>(mapOf("delCar" to false))
        val roles = mutableStateOf(emptyList<AuthorityRoleState>())
        // Passed in empty; the test checks only authority and roles, not what lands here.
        val cached = mutableStateOf(emptyList<AuthorityRoleState>())

        loadDefaultAuthority(routeState, authority, roles, cached)

        assertTrue(sentJson("/bill/get/default/authority").contains("\"bookId\":5"))
        assertEquals(true, authority.value["delCar"])
        assertEquals(listOf(9L), roles.value.map { it.id })
        assertEquals(true, roles.value[0].auth["modifyPrice"])
        // The reply gives role 9 only modifyPrice, so delCar false can come only from the
        // all-false set the role's flags are laid over.
        assertEquals(false, roles.value[0].auth["delCar"])
    }

    // A refused save of the default authority shows the server's message and reports failure.
    @Test
    fun refusedDefaultSaveShowsTheServerMessage() = runBlocking {
        // HTTP status 200 with code 500 in the body: the save is judged refused by the body's
        // code, not the HTTP status.
        server.replies["/bill/modify/default/authority"] = 200 to """{"code":500,"msg":"无权限"}"""

        val saved = updateDefaultAuthority(routeState, mapOf("delCar" to true))

        assertFalse(saved)
        // The toast title is the reply's msg field as sent.
        assertEquals("无权限", Uni.promptState.value.toast?.title)
    }
}
