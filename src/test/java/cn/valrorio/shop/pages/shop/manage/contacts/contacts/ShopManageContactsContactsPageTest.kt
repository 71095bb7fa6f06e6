/*
 * Holds two tests of the shop contacts page, with the shared setup of a fresh StandInServer,
 * cleared Uni prompts and user 7 signed in. The first test posts a member of store 5 to the server
 * only, then fires a contacts.init event with an alias. It checks that the alias replaces the name
 * and that a tap navigates to the info page with the member's userId. The second test creates a
 * shop, logs in a second phone to get an applier id and files a join application. It hosts the
 * contacts page and the role page in one composition switched by a state, so accepting on the role
 * page returns to the list.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.contacts

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.shop.pages.shop.manage.contacts.select_role.ShopManageContactsSelectRolePage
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
class ShopManageContactsContactsPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        dbManager.init(app)
        // Closes any modal held in Uni's shared state so that each test starts without one.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    /**
     * Returns false instead of failing when no node has the text.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // The shop's members are listed; an alias handed back on "contacts.init" replaces the name, and a
    // member opens his info page.
    @Test
    fun anAliasFromContactsInitIsShownAndTheMemberOpensHisInfo() {
        // No shop is created here; store 5 is named directly and the contact posted with a
        // roleName.
        runBlocking {
            getHttpManager().post<Map<String, Any?>>(
                "stores/add/contact",
                mapOf("storeId" to 5L, "userId" to 9L, "name" to "老张", "phone" to "13900000000", "roleName" to "普通成员"),
            )
        }
        // Records the route and params of the last navigation; null until the page navigates.
        var opened: Pair<String, Map<String, Any?>>? = null
        compose.setContent { ShopManageContactsContactsPage(params = mapOf("storeId" to 5L), onNavigate = { route, p -> opened = route to p }) }
        compose.waitUntil(20_000) { shown("老张") }
        // Fired only after 老张 shows, so the page is composed and listening; targetId 9 matches the
        // contact posted above.
        EventUtil.fire("contacts.init", mapOf("refresh" to true, "targetId" to 9L, "alias" to "张师傅"))
        compose.waitUntil(20_000) { shown("张师傅") }
        compose.onNodeWithText("张师傅").performClick()
        // Read right after the click, with no wait in between.
        assertEquals("pages/shop/manage/contacts/info/info", opened?.first)
        // info is a map within the params; its userId is compared with 9L, so it must be a Long.
        assertEquals(9L, (opened?.second?.get("info") as Map<*, *>)["userId"])
    }

    // An application to join, sent as the invite page sends it, shows in the shop manager's list with the applier;
    // accepted on the role page the list opens, it leaves the list and the applier shows among the members.
    @Test
    fun anApplicationToJoinShowsInTheManagersListUntilAccepted() {
        val storeId = runBlocking {
            getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店"))
            assertTrue(shopService.refreshShopsFromRemote(7L))
            // code/get asks the server to issue a login code for the phone, and codeFor reads that
            // code back so user/login succeeds.
            getHttpManager().post<Map<String, Any?>>("code/get", mapOf("phone" to "13800000032"))
            val login = getHttpManager().post<Map<String, Any?>>("user/login", mapOf("phone" to "13800000032", "code" to server.codeFor("13800000032")))
            // The applier's userId is taken from the user object in the login response.
            val applier = (login["data"] as JSONObject).getJSONObject("user").getLong("userId")
            // The current shop is the one just created and refreshed; its storeId is converted
            // with toLong for the requests.
            val storeId = shopService.getCurrentShop()!!.storeId.toLong()
            getHttpManager().post<Map<String, Any?>>("stores/apply/join", mapOf("userId" to 7L, "storeId" to storeId, "applyId" to applier))
            storeId
        }
        // A snapshot state, so setting it from onNavigate or onBack recomposes the content and
        // swaps between the two pages.
        var opened by mutableStateOf<Map<String, Any?>?>(null)
        compose.setContent {
            // Both pages sit inside UniPromptHost, which the confirmation prompt 确定添加吗？ is
            // expected to appear through.
            UniPromptHost {
                val params = opened
                // The contacts page's navigation params become the role page's params unchanged;
                // the route is ignored.
                if (params == null) ShopManageContactsContactsPage(params = mapOf("storeId" to storeId), onNavigate = { _, p -> opened = p })
                else ShopManageContactsSelectRolePage(params = params, onBack = { opened = null })
            }
        }
        compose.waitUntil(20_000) { shown("申请加入") }
        // The applier must show in the application row by both name and phone.
        compose.onNodeWithText("用户0032").assertExists()
        compose.onNodeWithText("13800000032").assertExists()
        compose.onNodeWithText("去处理").performClick()
        compose.waitUntil(20_000) { shown("添加店铺成员") }
        // Index 0 is taken because 确定添加 may match more than one node.
        compose.onAllNodes(hasText("确定添加"))[0].performClick()
        compose.waitUntil(20_000) { shown("确定添加吗？") }
        compose.onNodeWithText("确定").performClick()
        // The wait is on the member heading with a count of one.
        compose.waitUntil(20_000) { shown("店铺成员（1）") }
        // After acceptance, no 申请加入 text may remain, and the applier must still be found, now
        // among the members.
        assertTrue(!shown("申请加入"))
        compose.onNodeWithText("用户0032").assertExists()
    }
}
