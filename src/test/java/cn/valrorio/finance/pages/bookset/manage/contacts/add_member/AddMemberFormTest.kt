package cn.valrorio.finance.pages.bookset.manage.contacts.add_member

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import java.time.YearMonth
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 添加账套成员 keeps its form while its 扫二维码添加 page is open. A form filled, taken there and back, then emptied, is left
 * with the system back with no 需要保存此次修改吗？ (nothing differs from a new form): the next 添加成员 opens blank, not on
 * the form as it was kept.
 */
@RunWith(RobolectricTestRunner::class)
class AddMemberFormTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() = start.close()

    // The router drops a back, or the same page opened again, within 500 ms (wall clock) of the one before.
    private var lastMove = 0L

    private fun moved() { lastMove = System.currentTimeMillis() }

    private fun waitOutRouteGuard() = compose.waitUntil(5_000) { System.currentTimeMillis() - lastMove > 600 }

    private fun settled() = compose.waitUntil(20_000) { Uni.promptState.value.loading == null }

    /** The top page's two fields, drawn last: 姓名, then 手机号. */
    private fun nameAndPhone() = compose.onAllNodes(hasSetTextAction()).let { fields ->
        fields.fetchSemanticsNodes().size.let { count -> listOf(fields[count - 2], fields[count - 1]) }
    }

    private fun openAddPage() {
        waitOutRouteGuard()
        start.tap("添加成员")
        start.waitFor("扫二维码添加")
        settled()
        moved()
    }

    @Test
    fun aFormLeftWithTheSystemBackIsNotTheNextOnes() {
        start.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            http.post<Map<String, Any?>>("finance/bookset/crt", mapOf("uid" to userId, "name" to "金桥财务",
                "date" to YearMonth.now().toString(), "rule" to 0, "type" to 0, "bookIds" to "[]"))
        }
        start.closeBookPrompts()
        start.waitFor("二手车行›")
        start.tap("二手车行›")
        start.waitFor("金桥财务")
        start.tap("金桥财务")
        start.waitFor("账套设置")
        settled()
        start.tap("账套设置")
        start.waitFor("管理账套成员")
        settled()
        start.tap("管理账套成员")
        // The member list loads under a loading cover, which would take the taps: the creator listed, it has gone.
        start.waitFor("管理员")
        settled()
        openAddPage()
        nameAndPhone().zip(listOf("王五", "13900005901")).forEach { (field, text) -> field.performTextInput(text) }
        start.tap("扫二维码添加")
        start.waitFor("账套邀请二维码")
        settled()
        Espresso.pressBack()
        compose.waitUntil(20_000) { !start.shown("账套邀请二维码") && start.shown("王五") }
        moved()
        nameAndPhone().forEach { it.performTextClearance() }
        compose.waitUntil(5_000) { !start.shown("王五") }
        waitOutRouteGuard()
        Espresso.pressBack()
        compose.waitUntil(20_000) { !start.shown("扫二维码添加") }
        moved()
        openAddPage()
        assertFalse(start.shown("王五"))
    }
}

private const val PHONE = "13800005901"
