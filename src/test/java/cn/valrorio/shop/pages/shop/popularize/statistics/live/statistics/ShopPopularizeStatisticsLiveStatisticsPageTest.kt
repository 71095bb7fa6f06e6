package cn.valrorio.shop.pages.shop.popularize.statistics.live.statistics

import android.app.Application
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.getHttpManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShopPopularizeStatisticsLiveStatisticsPageTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer
    private var storeId = 0L

    // The signed-in user (7) has created a shop, the current one.
    @Before
    fun setUp() {
        Uni.finishModal(UniShowModalResult())
        Uni.hideLoading()
        Uni.hideToast()
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        StorageUtil.getInstance(app)
        dbManager.init(app)
        Uni.init(app)
        Uni.currentActivity = null
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
        runBlocking {
            getHttpManager().post<Map<String, Any?>>("stores/add", mapOf("userId" to 7L, "storeName" to "老店", "sharePrize" to false))
            assertTrue(shopService.refreshShopsFromRemote(7L))
            storeId = shopService.getCurrentShop()!!.storeId.toLong()
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
        Uni.finishModal(UniShowModalResult())
    }

    // The pixels of the chart line and legend dot of a series with no platform named (drawn as 数据, the first palette colour).
    private fun seriesPixels(): Int {
        val image = compose.onRoot().captureToImage().asAndroidBitmap()
        val pixels = IntArray(image.width * image.height)
        image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
        return pixels.count { it == android.graphics.Color.rgb(0x13, 0xC2, 0xC2) }
    }

    // The live page opens a period's chart (type 本月): the page is named after it, and the shop's visits of the month
    // (douyin/getData/preview; the server counts them from the shop's H5 pages, not the app, so the test adds them) are
    // drawn as a line.
    @Test
    fun theMonthsVisitsAreDrawn() {
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val first = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }.time
        val today = Calendar.getInstance().time
        runBlocking {
            for ((date, value) in listOf(day.format(first) to "3", day.format(today) to "5")) {
                getHttpManager().post<Map<String, Any?>>("douyin/addData/preview", mapOf("storeId" to storeId, "date" to date, "value" to value))
            }
        }
        compose.setContent { ShopPopularizeStatisticsLiveStatisticsPage(params = mapOf("type" to "本月")) }
        compose.onNodeWithText("本月数据").assertExists()
        compose.onNodeWithText("店铺访问量").assertExists()
        compose.waitUntil(20_000) { seriesPixels() > 0 }
    }
}
