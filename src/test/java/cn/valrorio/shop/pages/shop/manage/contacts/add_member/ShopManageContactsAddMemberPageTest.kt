/*
 * Checks adding a contact to a shop with a chosen role. The role choice is fired as a sticky event
 * before the page exists. The page is then rendered with storeId 5 and the contact in its params.
 * After 立即添加 and onBack, the server's member list for store 5 must hold exactly that contact, with
 * the picked role. No shop is created here; store 5 is named directly.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.add_member

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.asMapListOrNull
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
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
class ShopManageContactsAddMemberPageTest {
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
        // Clears modal state that Uni keeps across tests.
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        // The runtime user is set to 7 for the test and reset to 0 in tearDown.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    // A book contact is added to the shop with the role picked on the role page.
    @Test
    fun theContactIsAddedWithThePickedRole() {
        // It is fired before setContent, yet the page is expected to show 管理员 from it, so the
        // event must reach a page composed later; roleName is what shows and role is what gets
        // stored.
        EventUtil.fireSticky("contact-info.role", mapOf("role" to "管理者", "roleName" to "管理员"))
        var backed = false
        compose.setContent {
            // storeId is passed as Int 5 here, while the check below asks the server for store 5
            // as a Long.
            ShopManageContactsAddMemberPage(
                params = mapOf("storeId" to 5, "info" to mapOf("userId" to 9L, "name" to "小李", "phone" to "13800000001")),
                onBack = { backed = true },
            )
        }
        // Both the role label and the contact's name must show before adding.
        compose.waitUntil(20_000) { shown("管理员") && shown("小李") }
        compose.onNodeWithText("立即添加").performClick()
        compose.waitUntil(20_000) { backed }
        // Members are read straight from the server, not from a local cache.
        val members = runBlocking { getHttpManager().post<Map<String, Any?>>("stores/get/members", mapOf("storeId" to 5L)) }
        // single() fails on zero or more than one member, so a duplicate add fails here; orEmpty
        // turns a missing list into the zero case.
        val member = members["data"].asMapListOrNull().orEmpty().single()
        // The three fields are compared in one list, so a mismatch shows them all together.
        assertEquals(listOf("小李", "13800000001", "管理者"), listOf(member["name"], member["phone"], member["role"]))
    }
}
