package cn.valrorio.book.pages.book.contract.setting.setting

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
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
 * 合同 on the book page, 发起合同, a type: a user who has not authenticated is sent to 电子合同设置; its 审批设置 leads
 * through the type picker to the type's 审批人, where the book's manager turns approval on with the manager as approver.
 */
@RunWith(RobolectricTestRunner::class)
class ContractSettingApprovalTest {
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
    fun tearDown() {
        start.close()
    }

    @Test
    fun theManagerTurnsApprovalOnForAType() {
        start.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            val book = http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            val bookId = (book["data"] as JSONObject).getLong("bookId")
            http.post<Map<String, Any?>>("contract/add/contractTemplate", mapOf("userId" to userId, "bookId" to bookId, "type" to "销售合同",
                "name" to "二手车行销售合同", "version" to "个人版"))
        }
        start.closeBookPrompts()
        start.tap("合同")
        start.waitFor("发起合同")
        start.tap("发起合同")
        start.waitFor("车辆销售合同")
        start.tap("车辆销售合同")
        start.waitFor("去认证")
        start.tap("去认证")
        start.waitFor("审批设置")
        start.tap("审批设置")
        start.waitFor("设置使用合同")
        start.tap("销售合同")
        // Its rows are pressed once it has loaded (the loading prompt covers it meanwhile).
        start.waitFor("二手车行销售合同")
        start.tap("销售合同（个人版）审批人")
        start.waitFor("设置销售合同个人版审批人")
        start.tap("开启审批")
        // The approver rows show once the setting is saved on (the switch goes back when it is not).
        start.waitFor("审批人3")
    }
}

private const val PHONE = "13800000335"
