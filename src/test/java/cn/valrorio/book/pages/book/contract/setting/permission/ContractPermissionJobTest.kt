package cn.valrorio.book.pages.book.contract.setting.permission

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * 合同 on the book page, 发起合同, a type: a user who has not authenticated is sent to 电子合同设置, whose 默认合同 holds each
 * type's 使用权限; there the book's manager turns a member on for contracts.
 */
@RunWith(RobolectricTestRunner::class)
class ContractPermissionJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var start: LauncherStart
    private var bookId = 0L
    private var memberId = 0L

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        start = LauncherStart(compose)
    }

    @After
    fun tearDown() {
        start.close()
    }

    /** The book's manager (the user) with a member 小李 verified for contracts, on the type's 使用权限 page. */
    private fun openPermissionPage(phone: String, member: String) {
        start.openMainPage(phone) { userId ->
            val http = getHttpManager()
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            bookId = (book["data"] as JSONObject).getLong("bookId")
            memberId = start.signIn(member)
            http.post<Map<String, Any?>>("accountBook/addMember", mapOf("userId" to userId, "bookId" to bookId, "name" to "小李",
                "phone" to member, "role" to "员工", "roleId" to 0, "roleName" to "员工"))
            // The book's own template of the type, which 默认合同 lists once it has loaded.
            http.post<Map<String, Any?>>("contract/add/contractTemplate", mapOf("userId" to userId, "bookId" to bookId, "type" to "销售合同",
                "name" to "二手车行销售合同", "version" to "个人版"))
            // The member has a real-name account for contracts.
            http.post<Map<String, Any?>>("contract/add/personalAuthInfos", mapOf("userId" to memberId, "accountId" to "ACC1", "name" to "李明"))
        }
        start.closeBookPrompts()
        start.tap("合同")
        start.waitFor("发起合同")
        start.tap("发起合同")
        start.waitFor("车辆销售合同")
        start.tap("车辆销售合同")
        start.waitFor("去认证")
        start.tap("去认证")
        start.waitFor("默认合同")
        start.tap("默认合同")
        // The type is chosen on 设置使用合同.
        start.waitFor("设置使用合同")
        start.tap("销售合同")
        // Its rows are pressed once it has loaded (the loading prompt covers it meanwhile).
        start.waitFor("二手车行销售合同")
        compose.onAllNodes(hasText("销售合同（", substring = true))[0].performClick()
        start.waitFor("销售合同使用权限")
        start.waitFor("员工  已实名")
    }

    @Test
    fun theManagerTurnsAVerifiedMemberOnForContracts() {
        openPermissionPage(PHONE, MEMBER)
        start.tap("未开通")
        compose.waitUntil(20_000) { !start.shown("未开通") }
        val contacts = runBlocking {
            getHttpManager().post<Map<String, Any?>>("accountBook/get/contacts", mapOf("userId" to start.userId, "bookId" to bookId))["data"]
        }.let { (it as JSONObject).getJSONArray("list") }
        val member = (0 until contacts.length()).map { contacts.getJSONObject(it) }.first { it.optLong("userId") == memberId }
        assertEquals(true, member.optBoolean("isUseContract"))
    }
}

private const val PHONE = "13800000331"
private const val MEMBER = "13800000332"
