package cn.valrorio.book.pages.book.manage.contacts.contacts

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A book's members on 管理账本成员: the creator named 账本创建人, a member who holds an account among the staff, one added
 * by a number no account holds under 未注册; the manage page counts them all, and so does the book page's header.
 */
@RunWith(RobolectricTestRunner::class)
class BookMembersTest {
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
    fun theMembersAreListedAndCounted() {
        app.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            val bookId = (book["data"] as JSONObject).getLong("bookId")
            app.signIn(WANGWU)
            http.post<Map<String, Any?>>("accountBook/addMember", mapOf("userId" to userId, "bookId" to bookId, "name" to "王五",
                "phone" to WANGWU, "role" to "员工", "roleId" to 0, "roleName" to "普通员工"))
        }
        app.closeBookPrompts()
        app.waitFor("二手车行›")
        app.tap("二手车行›")
        app.waitFor("管理")
        app.tap("管理")
        app.waitFor("2人")
        app.tap("管理账本成员")
        app.waitFor("历史成员")
        // The member who holds an account, and the creator named so.
        app.waitFor("王五")
        app.waitFor("账本创建人")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
        app.tap("添加账本成员")
        app.waitFor("立即添加")
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("姓名"))).performTextInput("赵六")
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("手机号"))).performTextInput("13900004522")
        app.tap("立即添加")
        // Back on the member list (reloaded on contacts.init), 赵六 is among the members with no account yet.
        compose.waitUntil(20_000) { !app.shown("立即添加") && app.shown("赵六") && app.shown("未注册") }
        val addedAt = System.currentTimeMillis()
        compose.waitUntil(5_000) { System.currentTimeMillis() - addedAt > 600 }
        Espresso.pressBack()
        // The manage page, shown again, counts the three members.
        compose.waitUntil(20_000) { !app.shown("历史成员") && app.shown("3人") }
        val manageShownAt = System.currentTimeMillis()
        compose.waitUntil(5_000) { System.currentTimeMillis() - manageShownAt > 600 }
        Espresso.pressBack()
        // Back on the book page, its header counts them too.
        compose.waitUntil(20_000) { !app.shown("管理账本成员") && app.shown("账本 3人") }
    }

    // A member given one of the book's own roles (a positive roleId) is found by the search, with no "无搜索成员" beside.
    @Test
    fun aMemberOfACustomRoleIsFoundBySearch() {
        openMembers { userId, bookId ->
            app.signIn(ZHAOLIU)
            getHttpManager().post<Map<String, Any?>>("accountBook/addMember", mapOf("userId" to userId, "bookId" to bookId,
                "name" to "赵六", "phone" to ZHAOLIU, "role" to "员工", "roleId" to 5, "roleName" to "销售主管"))
        }
        app.waitFor("赵六")
        // The search field of the page on top, drawn last.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("赵六")
        compose.waitUntil(20_000) { !app.shown("账本创建人") && app.shown("赵六") }
        // The page's load runs on (book rights, applications) after its loading is hidden; the text waits for its end.
        val searchedAt = System.currentTimeMillis()
        compose.waitUntil(5_000) { System.currentTimeMillis() - searchedAt > 2_000 }
        assert(!app.shown("无搜索成员"))
    }

    // A refused application takes the loader away once the refusal is answered.
    @Test
    fun theLoaderGoesOnceAnApplicationIsRefused() {
        openMembers { userId, bookId ->
            val applier = app.signIn(ZHAOLIU)
            getHttpManager().post<Map<String, Any?>>("accountBook/apply/join", mapOf("userId" to userId, "bookId" to bookId, "applyId" to applier))
        }
        app.waitFor("拒 绝")
        app.tap("拒 绝")
        app.waitFor("确定拒绝吗？")
        compose.onAllNodes(hasText("确定")).onLast().performClick()
        compose.waitUntil(20_000) { Uni.promptState.value.toast != null }
        compose.waitUntil(10_000) { Uni.promptState.value.loading == null }
    }

    private fun openMembers(before: suspend (userId: Long, bookId: Long) -> Unit) {
        app.openMainPage(PHONE) { userId ->
            val book = getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            before(userId, (book["data"] as JSONObject).getLong("bookId"))
        }
        app.closeBookPrompts()
        app.waitFor("二手车行›")
        app.tap("二手车行›")
        app.waitFor("管理")
        app.tap("管理")
        app.waitFor("管理账本成员")
        app.tap("管理账本成员")
        app.waitFor("历史成员")
        compose.waitUntil(20_000) { Uni.promptState.value.loading == null }
    }
}

private const val PHONE = "13800004502"
private const val ZHAOLIU = "13900004523"
private const val WANGWU = "13900004521"
