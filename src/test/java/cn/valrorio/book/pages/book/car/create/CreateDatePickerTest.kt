/*
 * Both tests run the same flow, confirmClosesPicker, each for its own phone and date row. The main
 * page opens with a new book and the book prompts are closed. 库存 opens the create page, its VIN
 * box is cancelled, and 展开记 shows the date rows. Whether a picker is open is judged by how many 确定
 * nodes exist, counted once before any picker opens. In each of two rounds the test opens the
 * picker from the row, waits for the count to rise, clicks the last 确定 and waits for the count to
 * return to that baseline.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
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

/** On the create page (库存's add button), a date row's picker closes once its 确定 is tapped, and the row opens it again. */
@RunWith(RobolectricTestRunner::class)
class CreateDatePickerTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun theCompulsoryInsurancePickerClosesOnConfirm() = confirmClosesPicker("13800000731", "交强险")

    @Test
    fun theDepartureDatePickerClosesOnConfirm() = confirmClosesPicker("13800000732", "出厂日期")

    private fun confirmClosesPicker(phone: String, row: String) {
        app.openMainPage(phone) { userId ->
            getHttpManager().post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
        }
        app.waitFor("库存")
        app.closeBookPrompts()
        app.tap("库存")
        app.waitFor("请输入车架号")
        compose.onAllNodes(hasText("取消")).onLast().performClick()
        compose.waitUntil(20_000) { !app.shown("请输入车架号") }
        app.tap("展开记")
        app.waitFor(row)
        // The number of 确定 nodes with no picker open; while the count is above this, a picker is
        // showing.
        val confirms = compose.onAllNodes(hasText("确定")).fetchSemanticsNodes().size
        // Opened, confirmed and opened again from the row's label (the 交强险 row's middle holds its tip and policy buttons).
        repeat(2) {
            compose.onAllNodes(hasText(row)).onFirst().performScrollTo()
            // The unmerged tree yields the label node itself, so the click lands on the label and
            // not on the middle of the merged row.
            compose.onAllNodes(hasText(row), useUnmergedTree = true).onFirst().performClick()
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("确定")).fetchSemanticsNodes().size > confirms }
            // Runs the OnClick semantics action directly on the last 确定 node, rather than a touch
            // at its position.
            compose.onAllNodes(hasText("确定")).onLast().performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("确定")).fetchSemanticsNodes().size == confirms }
        }
    }
}
