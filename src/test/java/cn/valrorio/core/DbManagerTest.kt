/*
 * Tests dbManager's save and replace methods against the Robolectric database. Each test uses its
 * own user ids in the 90xx range and filters listings by userId, so rows left by other tests do
 * not change its counts or orders. The assertions fix the rules that callers rely on: a user row
 * is merged by userId, a replace assigns sortOrder from list position starting at 1, and a save
 * updates a row in place while keeping its stored sortOrder.
 */
package cn.valrorio.core

import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BookEntity
import cn.valrorio.core.database.entities.BooksetEntity
import cn.valrorio.core.database.entities.ShopEntity
import cn.valrorio.core.database.entities.UserEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

// core sits below the app's Entry, so it runs under a plain Application
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DbManagerTest {
    @Before
    fun setUp() = dbManager.init(RuntimeEnvironment.getApplication())

    @Test
    fun userIsSavedByUserIdKeepingStoredSortWhenNewIsBlank() = runBlocking {
        assertTrue(dbManager.saveUserEntity(UserEntity(userId = 9011, phone = "138", bookSort = "3,1")))
        // This second save for 9011 leaves phone and bookSort blank. The stored row then holds
        // nickName "Li" and vipDays 5, phone becomes "", and only the blank bookSort falls back to
        // the stored "3,1".
        assertTrue(dbManager.saveUserEntity(UserEntity(userId = 9011, nickName = "Li", vipDays = 5)))
        val user = dbManager.getUserEntityByUserId(9011)!!
        assertEquals(listOf("Li", "", "3,1", 5), listOf(user.nickName, user.phone, user.bookSort, user.vipDays))
        // Saving the same userId twice still leaves one row.
        assertEquals(1, dbManager.listUserEntities().count { it.userId == 9011L })
        assertTrue(dbManager.saveUserShopSort(9011, "9,8"))
        assertEquals("9,8", dbManager.getUserShopSort(9011))
        // User 9012 was never saved, so there is no row to update and false comes back.
        assertFalse(dbManager.saveUserShopSort(9012, "9,8"))
    }

    @Test
    fun booksAreReplacedInListOrderAndSavedInPlace() = runBlocking {
        // List position sets sortOrder: 90203 gets 1 and 90201 gets 2. The listing comes back in
        // that order.
        dbManager.replaceBookEntities(9021, listOf(BookEntity(userId = 9021, bookId = 90203), BookEntity(userId = 9021, bookId = 90201)))
        // This saves over the existing 90201 row; its name becomes "B" and its sortOrder stays 2.
        assertTrue(dbManager.saveBook(BookEntity(userId = 9021, bookId = 90201, bookName = "B", sortOrder = 2)))
        val books = dbManager.listBookEntities().filter { it.userId == 9021L }
        assertEquals(listOf(Triple(90203L, "", 1), Triple(90201L, "B", 2)), books.map { Triple(it.bookId, it.bookName, it.sortOrder) })
    }

    @Test
    fun shopsAndBooksetsAreReplacedPerUserAndKeepStoredOrder() = runBlocking {
        dbManager.replaceShopEntities(9031, listOf(ShopEntity(userId = 9031, storeId = 90301), ShopEntity(userId = 9031, storeId = 90302)))
        dbManager.replaceShopEntities(9032, listOf(ShopEntity(userId = 9032, storeId = 90303), ShopEntity(userId = 9032, storeId = 90304)))
        // Replacing for 9031 again drops 90301 and renumbers 90302 to sortOrder 1 with name "S".
        // User 9032's rows are left alone.
        dbManager.replaceShopEntities(9031, listOf(ShopEntity(userId = 9031, storeId = 90302, storeName = "S")))
        // This save changes only the name of 90303 and keeps its stored sortOrder 1.
        dbManager.saveShopEntities(listOf(ShopEntity(userId = 9032, storeId = 90303, storeName = "T")))
        val shops = dbManager.listShopEntities().filter { it.userId in 9031L..9032L }
        // The expected list also fixes how the listing orders rows from different users that share
        // sortOrder 1.
        assertEquals(
            listOf(Triple(90303L, "T", 1), Triple(90302L, "S", 1), Triple(90304L, "", 2)),
            shops.map { Triple(it.storeId, it.storeName, it.sortOrder) },
        )

        dbManager.replaceBooksetEntities(9041, listOf(BooksetEntity(userId = 9041, bsId = 90402), BooksetEntity(userId = 9041, bsId = 90401)))
        // The entity passed here carries no sortOrder of its own, yet 90402 keeps its stored 1.
        // The name and members do take the new values.
        dbManager.saveBooksetEntities(listOf(BooksetEntity(userId = 9041, bsId = 90402, name = "N", members = 3)))
        val booksets = dbManager.listBooksetEntities().filter { it.userId == 9041L }
        assertEquals(listOf(Triple(90402L, "N", 1), Triple(90401L, "", 2)), booksets.map { Triple(it.bsId, it.name, it.sortOrder) })
        assertEquals(3, booksets[0].members)
    }
}
