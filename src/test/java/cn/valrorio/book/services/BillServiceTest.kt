/*
 * Checks BillService against a local test server. A saved bill reloads with its VIN and cost. A
 * lowercase VIN taken from the clipboard for a new bill is uppercased and later wiped. Repeated
 * cost ids keep only their last copy.
 */
package cn.valrorio.book.services

import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BillServiceTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        // User 7 is the same user passed to getBillDetail below, so the reload finds the bill just
        // saved.
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    @Test
    fun savedBillLoadsBackWithItsCarAndCosts() = runBlocking {
        // Book 3 comes in through the route params, as a page would receive it; the reload names
        // book 3 too.
        val service = BillService.createPageInstance().apply { setPageRouteParams(mapOf("bookId" to 3L)) }
        val saved = service.saveBill(
            BillDetail(billType = "二手车", carType = "私家车", carVIN = "LSVAA4182E2123456", costList = listOf(CommonCostItem(name = "维修", costAmount = 100.0))),
            silent = true,
        )
        assertTrue(saved.message, saved.success)
        // The non-null assertion relies on the success check above.
        val billId = saved.bill!!.billId
        assertTrue(billId > 0L)

        // A fresh page instance is used, so the details come back from the server and not from the
        // first service's state.
        val loaded = BillService.createPageInstance().getBillDetail(billId, 7L, 3L).getOrThrow()
        assertEquals("LSVAA4182E2123456", loaded.carVIN)
        assertEquals("维修", loaded.costList.single().name)
        assertEquals(100.0, loaded.costList.single().costAmount, 0.0)
    }

    @Test
    fun aLowercaseClipboardVinTakenForANewBillIsClearedWhenThePageIsLeft() = runBlocking {
        Uni.init(RuntimeEnvironment.getApplication())
        Uni.setClipboardData("lsvaa4182e2123456")
        val service = BillService.createPageInstance().apply { setPageRouteParams(mapOf("bookId" to 3L)) }
        // For a create page, the clipboard's lowercase VIN is taken into the new bill in upper
        // case, and the result flags this.
        assertTrue(service.initializeCreateBillParameters(1).autoClipboardVinApplied)
        assertEquals("LSVAA4182E2123456", service.bill.carVIN)

        service.clearAutoClipboardVinOnPageExit()
        // Leaving the page empties the clipboard of the VIN it supplied.
        assertEquals("", Uni.getClipboardData())
    }

    @Test
    fun repeatedCostKeepsTheLaterCopy() {
        val service = BillService.createPageInstance()
        // Worked case: ids 5, 6, 5 become 6, 5, where the second 5 (新) wins and sits where that
        // later copy stood.
        service.bill = BillDetail(costList = listOf(CommonCostItem(costId = 5L, name = "旧"), CommonCostItem(costId = 6L), CommonCostItem(costId = 5L, name = "新")))
        service.normalizeCostSaleLocalState()
        assertEquals(listOf(6L, 5L), service.bill.costList.map { it.costId })
        assertEquals("新", service.bill.costList.last().name)
    }
}
