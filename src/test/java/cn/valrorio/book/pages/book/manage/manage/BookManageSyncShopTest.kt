/*
 * Drives the whole app through LauncherStart to open a book's 管理 page and its 账本同步店铺 row. It
 * checks that the sync page lists a shop the user owns. openMainPage signs in with PHONE and runs
 * the block with the user's id, creating one book and one store over HTTP. Taps then go through
 * the book's title and 管理 before the row is reached.
 */
package cn.valrorio.book.pages.book.manage.manage

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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

/** 管理 on the book page, its 账本同步店铺: the book's sync page lists the user's shops to sync with. */
@RunWith(RobolectricTestRunner::class)
class BookManageSyncShopTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: LauncherStart

    @Before
    fun setUp() {
        // Prompts left by an earlier class are cleared before LauncherStart builds the app.
        Uni.finishModal(UniShowModalResult(cancel = true))
        Uni.hideLoading()
        app = LauncherStart(compose)
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun theSyncShopRowOpensTheBooksSyncPage() {
        app.openMainPage(PHONE) { userId ->
            val http = getHttpManager()
            http.post<Map<String, Any?>>("accountBook/create/v2", mapOf("userId" to userId, "bookName" to "二手车行"))
            http.post<Map<String, Any?>>("stores/add", mapOf("userId" to userId, "storeName" to "城东车行"))
        }
        app.closeBookPrompts()
        app.waitFor("二手车行›")
        app.tap("二手车行›")
        app.waitFor("管理")
        app.tap("管理")
        app.waitFor("账本同步店铺")
        // The first node with this text is scrolled into view before being clicked.
        compose.onAllNodes(hasText("账本同步店铺"))[0].performScrollTo().performClick()
        app.waitFor("设置账本同步店铺")
        // The user's shop, listed with its switch, on the page that stays open.
        app.waitFor("新上车辆实时同步")
        app.waitFor("城东车行")
        // Besides the listed shop, the sync page's 页面参数错误 text must not be shown.
        assertFalse(app.shown("页面参数错误"))
    }
}

private const val PHONE = "13800000761"
