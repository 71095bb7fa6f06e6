/*
 * Seeds a local server with cars through the stores/add/bill endpoint, then reads them back with
 * getShopCarList. The first test checks filtering by store, the order of the list, the price
 * fields and the total. The second test checks that store id 0 gives a failed, empty result. Each
 * test starts a fresh server with the server property set and runtime user id 7.
 */
package cn.valrorio.shop.services

import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class ShopStockCarServiceTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        StorageUtil.getInstance(RuntimeEnvironment.getApplication())
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        userService.setRuntimeUser(userService.user.copy(userId = 7L))
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("valrorio.server")
    }

    @Test
    fun stockListReadsTheStoresCars() = runBlocking {
        val http = getHttpManager()
        // Only this first car sends priceType, set to 1. Its price is sent as the string "12.5".
        http.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to 5L, "saleStatus" to "库存", "carSystem" to "宝马3系", "shopPrice" to "12.5", "priceType" to 1))
        http.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to 5L, "saleStatus" to "库存", "carSystem" to "奥迪A4L", "shopPrice" to "18"))
        // This car belongs to store 6, so it must not show up in store 5's list or its total.
        http.post<Map<String, Any?>>("stores/add/bill", mapOf("storeId" to 6L, "saleStatus" to "库存", "carSystem" to "别家的车"))

        val result = getShopCarList(5L, "库存", ShopCarQueryParams(), 1, 20, Logger("test"))

        assertTrue(result.success)
        // The list comes back in the reverse of the order the bills were posted: the second car
        // added comes first.
        assertEquals(listOf("奥迪A4L", "宝马3系"), result.list.map { it.carSystem })
        // last() is therefore the first car posted. Its price comes back as the same string "12.5"
        // and its priceType as the 1 it was sent with.
        assertEquals("12.5", result.list.last().shopPrice)
        assertEquals(1, result.list.last().priceType)
        // totals is 2, counting only store 5's cars and leaving out store 6's.
        assertEquals(2, result.condition.totals)
    }

    @Test
    fun noStoreMeansNoRequest() = runBlocking {
        // With store id 0 the call gives an unsuccessful result whose list is empty.
        val result = getShopCarList(0L, "库存", ShopCarQueryParams(), 1, 20, Logger("test"))
        assertFalse(result.success)
        assertTrue(result.list.isEmpty())
    }
}
