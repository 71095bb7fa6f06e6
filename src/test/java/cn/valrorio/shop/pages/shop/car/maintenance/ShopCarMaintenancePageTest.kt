package cn.valrorio.shop.pages.shop.car.maintenance

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopCarMaintenancePageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        Uni.init(app)
        dbManager.init(app)
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        // User 7 is set so the share link request goes out as a signed-in user; tearDown resets it
        // to 0.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(userService.user.copy(userId = 0L))
    }

    // The setting tab's 维保记录 opens the car's record (billId, maintenance): 分享 asks the server for the record's share
    // link and offers it in the share drawer (sharing itself is the WeChat SDK's).
    @Test
    fun theRecordsShareLinkIsOfferedInTheShareDrawer() {
        var backed = false
        // The record is passed as the same name/value JSON the page parses: an image entry holding
        // one picture URL.
        val record = """{"name":"img","value":["https://img.example/m1.png"]}"""
        compose.setContent { ShopCarMaintenancePage(params = mapOf("billId" to 41L, "maintenance" to record), onBack = { backed = true }) }
        compose.onNodeWithText("分享").performClick()
        // The drawer opens only after the link request returns, so the test polls for its option
        // for up to 20 s.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("微信好友")).fetchSemanticsNodes().isNotEmpty() }
        // Opening the share drawer must not call onBack.
        assertFalse(backed)
    }
}
