/*
 * Calls page logic directly, with no UI composed, against a StandInServer whose base URL goes in
 * valrorio.server, with the runtime user set to 7. The first test builds a create-page BillService
 * holding a new second-hand car and runs onSaveClick inside coroutineScope. Because coroutineScope
 * waits for its jobs, every job the save launches has ended before the asserts read the states it
 * updated. The second test adds two stock bills to book 3, runs modifyPriceType with modifyAll on
 * the first, and reads both bills back through getRawBillDetail.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import cn.valrorio.book.pages.book.car.price.PriceBillData
import cn.valrorio.book.pages.book.car.price.PriceBookData
import cn.valrorio.book.pages.book.car.price.modifyPriceType
import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CreateSaveTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    // The save button of the create page sends a new car to the server, registers it under its new
    // id, clears the modified flag and leaves the page.
    @Test
    fun saveButtonSavesNewCarAndLeavesPage() = runBlocking {
        // The service's route params carry bookId 3, the book the new car is saved into.
        val service = BillService.createPageInstance().apply { setPageRouteParams(mapOf("bookId" to 3L)) }
        service.bill = BillDetail(billType = "二手车", carType = "私家车", carVIN = "LSVAA4182E2123456")
        val modified = mutableStateOf(true)
        val routeBillId = mutableLongStateOf(0L)
        val leaving = mutableStateOf(false)
        var backCount = 0
        // coroutineScope returns only after every child launched on it has finished, and
        // onSaveClick is handed this scope, so the save is complete when the asserts run.
        coroutineScope {
            onSaveClick(
                service, this, modified, -1L, routeBillId, mapOf("bookId" to 3L), false,
                mutableStateOf(false), leaving, mutableStateOf<() -> Unit>({ backCount++ }),
                mutableStateOf<(String, Map<String, Any?>) -> Unit>({ _, _ -> })
            )
        }
        // A positive billId shows that the server's new id was written back into the service's
        // bill, and routeBillId must hold the same id.
        assertTrue(service.bill.billId > 0L)
        assertEquals(service.bill.billId, routeBillId.longValue)
        assertFalse(modified.value)
        assertTrue(leaving.value)
        // The back lambda ran exactly once.
        assertEquals(1, backCount)
    }

    // The price page (which the create page's price row opens) with 修改全部库存 (modifyAll) picked on one car sets the
    // price type on every car of the book in stock.
    @Test
    fun aPriceTypeForAllIsSetOnEveryCarOfTheBookInStock() = runBlocking {
        Uni.init(RuntimeEnvironment.getApplication())
        val billIds = List(2) {
            (httpManager.post<Map<String, Any?>>("bill/add", mapOf("bookId" to 3L, "saleStatus" to "库存"))["data"] as JSONObject).getLong("billId")
        }
        // Only the first bill is passed in, so the second bill can only change through modifyAll =
        // true.
        modifyPriceType(mutableStateOf(PriceBookData(bookId = 3L)), mutableStateOf(PriceBillData(billId = billIds[0])), "price-test",
            mutableStateOf(false), mutableStateOf(false), isHallPriceType = false, modifyAll = true, priceType = 2)
        val service = BillService.createPageInstance()
        // priceType is compared through toString, so a numeric 2 and the string "2" both match.
        assertEquals(listOf("2", "2"), billIds.map { service.getRawBillDetail(it, 3L)?.get("priceType").toString() })
    }
}
