package cn.valrorio.common.pages.common.carsystem

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.valrorio.common.components.UniPromptHost
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
class CarSystemPageTest {
    // v2 (StandardTestDispatcher): the page's coroutines go on, after a request, on the test's thread as on the app's main
    // thread; v1 ran them on the request's IO thread, whose scrollToItem measured the page beside the test's frame.
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        Uni.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    // As the book filter opens it (level 2, its brand event): a brand, then one of its series, is handed
    // back as brand / carBrandId / series / carSeriesId and the page closes one layer.
    private fun addBrandAndSeries() {
        runBlocking {
            httpManager.post<Map<String, Any?>>("car/add/brand", mapOf("letter" to "B", "data" to listOf(mapOf("pinpaiId" to "15", "pinpai" to "宝马"))))
            httpManager.post<Map<String, Any?>>("car/add/series", mapOf("pinpaiId" to "15", "changShang" to "华晨宝马",
                "seriesList" to listOf(mapOf("cheXiId" to "153", "cheXi" to "宝马3系"))))
        }
    }

    @Test
    fun theBrandAndSeriesPickedGoBackToTheFilter() {
        addBrandAndSeries()
        var handed: Map<*, *>? = null
        val listener = EventUtil.on("filter.brand") { handed = it as Map<*, *> }
        val backs = mutableListOf<Int>()
        compose.setContent {
            UniPromptHost {
                CommonCarSystemPage(params = mapOf("level" to 2, "event" to "filter.brand", "carType" to ""), onBackDelta = { backs += it })
            }
        }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("宝马").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("宝马").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("宝马3系").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("宝马3系").performClick()
        compose.waitForIdle()
        EventUtil.off("filter.brand", listener)

        assertEquals(listOf(1), backs)
        assertEquals(listOf("宝马", "15", "宝马3系", "153"), listOf("brand", "carBrandId", "series", "carSeriesId").map { handed!![it] })
    }

    // As the car create form opens it (level 3, its bill handed over): the model that the series holds is
    // written into the bill and onSelected is called.
    @Test
    fun theModelPickedIsWrittenIntoTheCreateFormsBill() {
        addBrandAndSeries()
        runBlocking {
            httpManager.post<Map<String, Any?>>("car/add", mapOf("cheXiId" to "153", "cheXingId" to "1531", "carDate" to "2023款",
                "carSystem" to "宝马3系 2023款 325Li", "carMotor" to "2.0T", "carGearbox" to "自动"))
        }
        val bill = BillDetail()
        var selected = 0
        compose.setContent {
            UniPromptHost {
                CommonCarSystemPage(params = mapOf("carType" to "私家车", "billType" to "二手车", "bill" to bill, "onSelected" to { selected++ }))
            }
        }
        // substring: a model row shows its year in brackets after the name.
        listOf("宝马", "宝马3系", "宝马3系 2023款 325Li").forEach { name ->
            compose.waitUntil(20_000) { compose.onAllNodesWithText(name, substring = true).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(name, substring = true).performClick()
        }
        compose.waitForIdle()

        assertEquals(1, selected)
        assertEquals(listOf("宝马3系 2023款 325Li", "15", "153", "1531"), listOf(bill.carSystem, bill.carBrandId, bill.carSeriesId, bill.carId))
    }
}
