package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * A stock car's 临时合车, from its page's menu: a joint purchase added on the heche list's 新增, its amount entered on
 * the page's keyboard, its payer and its joint purchaser (合车人) picked among the book's members, saved with the car (not
 * before it has its amount).
 */
@RunWith(RobolectricTestRunner::class)
class HecheCreateFromCarTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart
    private var memberId = 0L

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        Uni.hideToast()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    // A user's pause before the next tap: the router drops a back within 500 ms (wall clock) of the last one.
    private fun pause() {
        val from = System.currentTimeMillis()
        compose.waitUntil(5_000) { System.currentTimeMillis() - from > 600 }
    }

    @Test
    fun aJointPurchaseEnteredFromTheCarIsSavedWithIt() {
        // A second user, a member of the user's book.
        app.openStockCar("13800000336") { userId, bookId ->
            memberId = app.signIn("13800000436")
            getHttpManager().post<Map<String, Any?>>("accountBook/addMember", mapOf("userId" to userId, "bookId" to bookId, "name" to "成员乙",
                "phone" to "13800000436", "role" to "员工", "roleId" to 0, "roleName" to "员工"))
        }
        app.waitFor("临时合车")
        // The car page's menu strip scrolls sideways: the item brought into view, then tapped.
        compose.onAllNodes(hasText("临时合车"))[0].performScrollTo().performClick()
        app.waitFor("新增")
        app.tap("新增")
        app.waitFor("新增合车")
        // Saved with no amount, the page says so and stays.
        compose.onAllNodes(hasText("保存")).onLast().performScrollTo().performClick()
        compose.waitUntil(5_000) { Uni.promptState.value.toast?.title == "请填写合车金额" }
        Uni.hideToast()
        // 合车金额 on the page's number keyboard: 5, 8, 确定.
        compose.onAllNodes(hasText("合车金额"))[0].performScrollTo().performClick()
        app.waitFor("确定")
        listOf("5", "8").forEach { compose.onAllNodes(hasText(it)).onLast().performClick() }
        app.tap("确定")
        compose.waitUntil(20_000) { app.shown("58") && !app.shown("确定") }
        // The payer of the first transfer, picked among the book's members.
        app.tap("付款人1")
        app.waitFor("成员乙")
        app.tap("成员乙")
        compose.waitUntil(20_000) { app.shown("新增合车") && app.shown("成员乙") }
        // The joint purchaser, the user by default, picked on the selector that lies over the page once it lists the
        // members (a back follows the last one after a pause on both the router's and the looper's clock).
        compose.onAllNodes(hasText("合车人"))[0].performScrollTo().performClick()
        app.waitFor("选择合车人")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("成员乙")).fetchSemanticsNodes().size > 1 }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        pause()
        compose.onAllNodes(hasText("成员乙")).onLast().performClick()
        compose.waitUntil(20_000) { !app.shown("选择合车人") }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        pause()
        compose.onAllNodes(hasText("保存")).onLast().performScrollTo().performClick()
        // Back on the heche list; the car holds the entry, its amount and payer (bill/get/detail).
        compose.waitUntil(20_000) { !app.shown("新增合车") }
        compose.waitUntil(20_000) {
            val entry = app.bill().optJSONArray("hecheList")?.optJSONObject(0)
            entry?.optJSONObject("allMoney")?.optString("value") == "58" &&
                entry.optJSONArray("items")?.optJSONObject(0)?.optJSONObject("payer")?.optLong("userId") == memberId &&
                entry.optJSONObject("hechePerson")?.optLong("userId") == memberId
        }
    }
}
