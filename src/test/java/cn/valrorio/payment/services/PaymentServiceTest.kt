/*
 * Calls paymentService's order methods directly against the StandInServer with user 7 set, with no
 * page composed. Each test places one order and checks what comes back: an id and price, null for
 * an item with smsId "0", or the paid flag before and after the server marks the order paid. setUp
 * must run first, since the server's base URL reaches the service only through the valrorio.server
 * property.
 */
package cn.valrorio.payment.services

import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.payment.models.ContractItem
import cn.valrorio.payment.models.IdcardAuthItem
import cn.valrorio.payment.models.SmsItem
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
class PaymentServiceTest {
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

    @Test
    fun smsOrderIsPlacedForTheTargetWithTheItemPrice() = runBlocking {
        // User 7 orders for target 9; the price 30.0 comes back from the item's money "30".
        val order = paymentService.unifiedSmsOrder(7L, 9L, SmsItem(smsId = "s30", money = "30"))
        assertNotNull(order)
        assertTrue(order!!.id > 0L)
        assertEquals(30.0, order.price, 0.0)
    }

    @Test
    fun placeholderSmsItemSendsNoOrder() = runBlocking {
        // An item with smsId "0" makes unifiedSmsOrder return null.
        assertNull(paymentService.unifiedSmsOrder(7L, 9L, SmsItem(smsId = "0", money = "30")))
    }

    @Test
    fun idcardOrderStaysUnpaidUntilTheServerMarksItPaid() = runBlocking {
        val order = paymentService.unifiedIdcardOrder(IdcardAuthItem(idcardId = "id1", money = "9.9"))!!
        // checkIdcardOrder is queried by idcardId rather than order id; it returns false until
        // markPaid sets the order paid, then true.
        assertEquals(false, paymentService.checkIdcardOrder("id1"))
        server.markPaid(order.id)
        assertEquals(true, paymentService.checkIdcardOrder("id1"))
    }

    @Test
    fun contractOrderIsPlacedForTheChosenPackage() = runBlocking {
        // The same user is both the payer and the target here.
        val order = paymentService.unifiedContractOrder(7L, 7L, ContractItem(contractId = "c10", money = "50"))
        assertNotNull(order)
        assertTrue(order!!.id > 0L)
    }
}
