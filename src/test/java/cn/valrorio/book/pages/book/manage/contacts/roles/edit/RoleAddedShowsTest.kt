package cn.valrorio.book.pages.book.manage.contacts.roles.edit

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A custom role added on the role edit page (opened from the book's default car authority, as a VIP book's manager
 * opens it) is listed there at once: the add's success is heard by the page (onAddRoleSuccess), which lists the roles
 * the server holds.
 */
@RunWith(RobolectricTestRunner::class)
class RoleAddedShowsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
        start.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            // Custom roles are for VIP books only.
            start.server.setVipStatus(userId, "已开通")
        }
    }

    @After
    fun tearDown() {
        start.close()
    }

    @Test
    fun anAddedRoleIsListed() {
        // The book page's reminders open over it once it has loaded (售卖提醒, then 今日提醒); the user closes them.
        start.waitFor("售卖提醒")
        start.tap("不调价")
        start.waitFor("今日提醒")
        start.tap("知道了")
        compose.waitUntil(20_000) { !start.shown("今日提醒") }
        // The book header (its name) opens the books drawer.
        compose.onAllNodes(hasText("二手车行", substring = true))[0].performClick()
        start.waitFor("管理")
        start.tap("管理")
        start.waitFor("新上架车辆的默认员工权限")
        compose.onAllNodes(hasText("新上架车辆的默认员工权限"))[0].performScrollTo().performClick()
        start.waitFor("+自定义身份")
        // The add-role cell ends the role columns' horizontal row, which may run past the screen.
        compose.onAllNodes(hasText("+自定义身份"))[0].performSemanticsAction(SemanticsActions.OnClick)
        start.waitFor("暂无自定义身份")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        start.tap("新增自定义身份")
        compose.waitUntil(20_000) { Uni.promptState.value.modal != null }
        // The modal's field and button are drawn over the pages below, last.
        compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextInput("销售主管")
        compose.onAllNodes(hasText("确定")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitUntil(20_000) {
            Uni.promptState.value.modal == null && start.shown("销售主管") && !start.shown("暂无自定义身份")
        }
    }
}

private const val PHONE = "13800003201"
