/*
 * Drives the app through LauncherStart: a user with one published car opens it from 全国批发 → 我的发布,
 * types remarks, presses back and chooses 不保存, then opens the car again. The test passes when the
 * second visit shows the empty remarks hint and not the typed text. openPublishedCar serves both
 * visits, and the router is waited out before the second one.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale_info

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.valrorio.LauncherStart
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 全国批发 → 我的发布 → a published car's 全国批发 page, left without saving: opened again it shows the car, not the edits. */
@RunWith(RobolectricTestRunner::class)
class WholesaleInfoLeaveTest {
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

    /**
     * Taps the first listed car whose text contains 奥迪 and waits for its info page.
     */
    private fun openPublishedCar() {
        // Waits up to 20 s for the list to show the car.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("奥迪", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("奥迪", substring = true).onFirst().performClick()
        // Counts the page as open once either the empty hint or the typed text shows, so the
        // helper works whether or not a draft came back; the assertion after the second visit
        // tells the two apart.
        compose.waitUntil(20_000) { start.shown("车况说明请填写5字以上") || start.shown(TYPED) }
    }

    /** Remarks typed and dropped (back, 不保存) are not brought back the next time the car's page opens. */
    @Test
    fun remarksDroppedOnLeavingAreNotRestoredNextTime() {
        start.openMainPage(PHONE) { userId ->
            getHttpManager().post<Map<String, Any?>>("wholesale/add/publishedCar",
                mapOf("userId" to userId, "carSystem" to "奥迪 A6L 2021款", "wholesalePrice" to "20"))
        }
        compose.onNode(hasContentDescription("发现") and hasClickAction()).performClick()
        start.waitFor("全国批发")
        start.tap("全国批发")
        start.waitFor("我的发布")
        start.tap("我的发布")
        openPublishedCar()
        // As a user waits for the page: the car's details load first (the baseline of the unsaved-changes check).
        System.currentTimeMillis().let { now -> compose.waitUntil(5_000) { System.currentTimeMillis() - now > 2000 } }
        compose.onNode(hasSetTextAction() and hasText("车况说明请填写5字以上")).performTextInput(TYPED)
        // Waits until the typed text is on screen before leaving, so back is pressed over a real
        // edit.
        start.waitFor(TYPED)
        // Back with the edit pending brings up the save prompt, which the next line waits for.
        Espresso.pressBack()
        start.waitFor("需要保存此次修改吗？")
        start.tap("不保存")
        // Neither the hint nor the typed text being shown means the info page has closed.
        compose.waitUntil(20_000) { !start.shown("车况说明请填写5字以上") && !start.shown(TYPED) }
        start.waitOutTheRouter()
        openPublishedCar()
        // Checked right after the second open, when either the hint or the text is already
        // showing.
        assertFalse(start.shown(TYPED))
        start.waitFor("车况说明请填写5字以上")
    }
}

private const val PHONE = "13800007701"
/**
 * Seven characters, above the 5-character minimum the hint asks for.
 */
private const val TYPED = "车况很好无事故"
