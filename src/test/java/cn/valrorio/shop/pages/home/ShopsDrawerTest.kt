/*
 * Drives the launched app through LauncherStart: it signs in with PHONE while creating named shops
 * for that user on the server, then opens the 店铺 tab and the drawer by tapping the current shop's
 * name. It then picks the other shop and waits for the drawer to close with only that name shown.
 * Each test first cancels any modal and hides loading, and closes the launcher afterwards.
 */
package cn.valrorio.shop.pages.home

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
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

/** The shops drawer, opened by the shop's name on the shop tab: the user's shops, one picked, and 新建. */
@RunWith(RobolectricTestRunner::class)
class ShopsDrawerTest {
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
        // The test does not fix which shop is current: it waits for any of the names, then takes
        // the first one on screen.
        compose.waitUntil(20_000) { names.any { start.shown(it) } }
        val current = names.first { start.shown(it) }
        start.tap(current)
        start.waitFor("新建")
        return current
    }

    @Test
    fun aShopPickedInTheDrawerBecomesTheTabsShop() {
        val current = openDrawer("老店", "城西店")
        val other = if (current == "老店") "城西店" else "老店"
        start.waitFor(other)
        start.tap(other)
        // Done when 新建 is gone, meaning the drawer has closed, and only the picked shop's name
        // remains.
        compose.waitUntil(20_000) { !start.shown("新建") && start.shown(other) && !start.shown(current) }
    }

}

private const val PHONE = "13800000054"
