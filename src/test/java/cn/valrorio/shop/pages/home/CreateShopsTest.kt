package cn.valrorio.shop.pages.home

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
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

/** 新建 in the shops drawer: the shop type dialog (CreateShops) and the shop create page it opens; the new shop is then current and listed in the drawer. */
@RunWith(RobolectricTestRunner::class)
class CreateShopsTest {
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

    /** Signs in holding the shops [names] made on the server, opens the shop tab and its drawer. */
    private fun openDrawer(vararg names: String): String {
        start.openMainPage(PHONE) { userId ->
            names.forEach { name -> getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to name)) }
        }
        compose.onNode(hasContentDescription("店铺") and hasClickAction()).performClick()
        compose.waitUntil(20_000) { names.any { start.shown(it) } }
        val current = names.first { start.shown(it) }
        start.tap(current)
        start.waitFor("新建")
        return current
    }

    @Test
    fun aShopCreatedFromTheDrawerIsCurrentAndListedInIt() {
        openDrawer("老店")
        start.tap("新建")
        start.waitFor("选择新建类型")
        start.tap("确定")
        start.waitFor("立即开通")
        compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextInput("城东车行")
        start.tap("立即开通")
        compose.waitUntil(30_000) { !start.shown("立即开通") }
        // The new shop is current: the shop page heads with its name; the drawer lists it beside the one the user had.
        compose.waitUntil(20_000) { start.shown("城东车行") && !start.shown("老店") }
        start.tap("城东车行")
        start.waitFor("老店")
    }
}

private const val PHONE = "13800000058"
