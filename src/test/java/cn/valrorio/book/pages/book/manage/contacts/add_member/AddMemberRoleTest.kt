package cn.valrorio.book.pages.book.manage.contacts.add_member

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 添加账本成员's 设置身份 opens the role page in 选择 mode for the member not yet added: the role picked there is handed back
 * to the add page, which adds the member with it. A second member added after it starts on a blank form, under its own
 * name and role.
 */
@RunWith(RobolectricTestRunner::class)
class AddMemberRoleTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun aRolePickedForANewMemberIsTheRoleItIsAddedWith() {
        var bookId = 0L
        app.openMainPage(PHONE) { userId ->
            val book = getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            bookId = (book["data"] as JSONObject).getLong("bookId")
        }
        app.closeBookPrompts()
        // The book header opens the books drawer, whose 管理 opens the book's manage page.
        app.waitFor("二手车行›")
        app.tap("二手车行›")
        app.waitFor("管理")
        app.tap("管理")
        app.waitFor("管理账本成员")
        app.tap("管理账本成员")
        app.waitFor("历史成员")
        // The member list loads under a loading cover, which would take the taps on the add page: the creator listed, it
        // has gone.
        app.waitFor("账本创建人")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        app.tap("添加账本成员")
        app.waitFor("立即添加")
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("姓名"))).performTextInput("王五")
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("手机号"))).performTextInput("13900004511")
        app.tap("设置身份")
        app.waitFor("选择身份")
        compose.onAllNodes(hasText("核心员工")).onLast().performClick()
        // Back on the add page, its 设置身份 row shows the role picked.
        compose.waitUntil(20_000) { !app.shown("选择身份") && app.shown("核心员工") }
        app.tap("立即添加")
        compose.waitUntil(20_000) { member(bookId, "13900004511")?.optString("role") == "核心员工" }
        // The add page goes back by itself; the list reloads under its loading cover.
        compose.waitUntil(20_000) { !app.shown("立即添加") }
        val addedAt = System.currentTimeMillis()
        compose.waitUntil(20_000) { System.currentTimeMillis() - addedAt > 600 && Uni.promptState.value.loading == null }
        app.tap("添加账本成员")
        app.waitFor("立即添加")
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("姓名"))).performTextInput("赵六")
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("手机号"))).performTextInput("13900004512")
        app.tap("设置身份")
        app.waitFor("选择身份")
        compose.onAllNodes(hasText("普通员工")).onLast().performClick()
        compose.waitUntil(20_000) { !app.shown("选择身份") && app.shown("普通员工") }
        app.tap("立即添加")
        compose.waitUntil(20_000) { member(bookId, "13900004512")?.let { it.optString("name") == "赵六" && it.optString("role") == "员工" } == true }
        assertEquals("王五", member(bookId, "13900004511")?.optString("name"))
    }

    private fun member(bookId: Long, phone: String): JSONObject? = runBlocking {
        val data = getHttpManager().post<Map<String, Any?>>("accountBook/get/contacts", mapOf("userId" to app.userId, "bookId" to bookId))["data"] as JSONObject
        val list = data.getJSONArray("list")
        (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.optString("phone") == phone }
    }
}

private const val PHONE = "13800004501"
