/*
 * Keeps the app's single AppDatabase and wraps its four DAOs in suspend methods that upsert,
 * replace, list and sort user, book, bookset and shop rows. init must run once with a Context
 * before any other call. Every data method goes through requireDb, which throws
 * IllegalStateException until init has run. Upserts look a row up by its business key (userId,
 * bookId, bsId, storeId) and reuse the stored row id, so the unique indices are not violated. List
 * methods return rows ordered by sortOrder with unset orders last, and the replace methods rewrite
 * one user's rows numbered 1, 2, 3 in list order.
 */
package cn.valrorio.core.database

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import cn.valrorio.core.database.entities.BookEntity
import cn.valrorio.core.database.entities.BooksetEntity
import cn.valrorio.core.database.entities.ShopEntity
import cn.valrorio.core.database.entities.UserEntity
import cn.valrorio.core.utils.Logger

/**
 * Top-level handle to the same object that getInstance returns. It exists before init has run, so
 * init must still be called on it.
 */
val dbManager: DbManager = DbManager.getInstance()
/**
 * The dbManager property already has a JVM getter named getDbManager. This function therefore
 * needs another JVM name to avoid a signature clash, and Java code calls it as getDbManagerCall.
 */
@JvmName("getDbManagerCall") fun getDbManager() = dbManager

/**
 * 数据层管理器
 */
class DbManager private constructor() {
    private val logger = Logger("DbManager")

    /**
     * Volatile, so the unlocked first check in init sees a true written by another thread. The
     * second check inside the synchronized block stops two threads from both building the
     * database.
     */
    @Volatile
    private var isInitialized = false

    /**
     * Stays null until init assigns it. All data methods read it through requireDb.
     */
    private var db: AppDatabase? = null
    val dbName: String
        get() = DB_NAME

    /**
     * Only the first call does anything. Later calls return at once, even with a different
     * Context. The application context goes to Room, so the database never holds on to an
     * Activity. The migrations chain 1→2→3→4 and have to reach version 4, the version declared in
     * AppDatabase_Impl.
     */
    fun init(context: Context) {
        if (isInitialized) return
        synchronized(this) {
            if (isInitialized) return
            db = Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                DB_NAME,
            ).addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4).build()
            isInitialized = true
            logger.info("[DbManager] init success")
        }
    }

    /**
     * Before init, this throws IllegalStateException with the message telling the caller to run
     * init first.
     */
    private fun requireDb(): AppDatabase {
        return checkNotNull(db) { "DbManager not initialized. Call init() first." }
    }

    /**
     * No try/catch here: a missing init or a DAO failure reaches the caller, unlike the save
     * methods, which return false.
     */
    suspend fun listUserEntities(): List<UserEntity> {
        return requireDb().userDao().findAll()
    }

    /**
     * Upserts by userId. An existing row keeps its row id, and it also keeps its stored bookSort
     * or shopSort whenever the incoming value is blank. For example, a stored non-blank bookSort
     * and an incoming "  " lead to the stored value being written back. A user with no row is
     * inserted as given. Any exception, including a missing init, is logged and turns into false.
     */
    suspend fun saveUserEntity(userEntity: UserEntity): Boolean {
        return try {
            val userDao = requireDb().userDao()
            val existing = userDao.findByUserId(userEntity.userId)
            if (existing != null) {
                // 新数据的排序为空时保留已有排序
                userDao.update(
                    userEntity.copy(
                        id = existing.id,
                        bookSort = userEntity.bookSort.ifBlank { existing.bookSort },
                        shopSort = userEntity.shopSort.ifBlank { existing.shopSort },
                    ),
                )
            } else {
                userDao.insert(userEntity)
            }
            logger.info("[DbManager] saveUserEntity success, userId: ${userEntity.userId}")
            true
        } catch (e: Exception) {
            logger.error("[DbManager] saveUserEntity error code=${e.hashCode()} message=${e.message}")
            false
        }
    }

    /**
     * Returns null both when no row exists and when the lookup throws. Only the log level (warn or
     * error) tells the two cases apart.
     */
    suspend fun getUserEntityByUserId(userId: Long): UserEntity? {
        return try {
            val entity = requireDb().userDao().findByUserId(userId)
            if (entity == null) {
                logger.warn("[DbManager] getUserEntityByUserId not found, userId: $userId")
            } else {
                logger.info("[DbManager] getUserEntityByUserId success, userId: $userId")
            }
            entity
        } catch (e: Exception) {
            logger.error("[DbManager] getUserEntityByUserId error", e.message)
            null
        }
    }

    /**
     * A userId of 0 or less is rejected without touching the database. The result is true only if
     * the DAO reports at least one updated row, so a user with no row yet gets false and no row is
     * created.
     */
    suspend fun saveUserBookSort(userId: Long, bookSort: String): Boolean {
        if (userId <= 0L) return false
        return try {
            val updated = requireDb().userDao().updateBookSort(userId, bookSort)
            updated > 0
        } catch (e: Exception) {
            logger.error("[DbManager] saveUserBookSort error", e.message)
            false
        }
    }

    /**
     * Returns an empty string for an invalid id, a missing user, or a failed lookup. Callers
     * cannot tell any of these from a stored blank sort.
     */
    suspend fun getUserBookSort(userId: Long): String {
        if (userId <= 0L) return ""
        return getUserEntityByUserId(userId)?.bookSort ?: ""
    }

    /**
     * Same rules as saveUserBookSort, applied to the shop_sort column.
     */
    suspend fun saveUserShopSort(userId: Long, shopSort: String): Boolean {
        if (userId <= 0L) return false
        return try {
            val updated = requireDb().userDao().updateShopSort(userId, shopSort)
            updated > 0
        } catch (e: Exception) {
            logger.error("[DbManager] saveUserShopSort error", e.message)
            false
        }
    }

    /**
     * Same fallbacks as getUserBookSort, reading shopSort instead.
     */
    suspend fun getUserShopSort(userId: Long): String {
        if (userId <= 0L) return ""
        return getUserEntityByUserId(userId)?.shopSort ?: ""
    }

    /**
     * Returns true even when no row had this userId. It returns false only when the delete throws.
     */
    suspend fun deleteUser(userId: Long): Boolean {
        return try {
            requireDb().userDao().deleteByUserId(userId)
            logger.info("[DbManager] deleteUser success, userId: $userId")
            true
        } catch (e: Exception) {
            logger.error("[DbManager] deleteUser error", e.message)
            false
        }
    }

    /**
     * Empties only the users table; book, bookset and shop rows stay in place.
     */
    suspend fun clearAllUsers(): Boolean {
        return try {
            requireDb().userDao().deleteAll()
            logger.info("[DbManager] clearAllUsers success")
            true
        } catch (e: Exception) {
            logger.error("[DbManager] clearAllUsers error", e.message)
            false
        }
    }

    /**
     * Rows are sorted in memory by sortBookEntities, not by the order the DAO returns them in.
     */
    suspend fun listBookEntities(): List<BookEntity> {
        val dao = requireDb().bookDao()
        val books = dao.findAll()
        return sortBookEntities(books)
    }

    /**
     * Returns null when no row has this bookId. Exceptions reach the caller.
     */
    suspend fun getBookEntity(bookId: Long): BookEntity? {
        return requireDb().bookDao().findByBookId(bookId)
    }

    /**
     * Upserts by bookId and reuses the stored row id on update. Unlike saveBooksetEntities, an
     * incoming sortOrder of 0 or less replaces the stored value.
     */
    suspend fun saveBook(book: BookEntity): Boolean {
        return try {
            val bookDao = requireDb().bookDao()
            val existing = bookDao.findByBookId(book.bookId)
            if (existing != null) {
                bookDao.update(book.copy(id = existing.id))
            } else {
                bookDao.insert(book)
            }
            true
        } catch (e: Exception) {
            logger.error("[DbManager] saveBook error", e.message)
            false
        }
    }

    /**
     * Runs the same upsert for each item, with no transaction or try/catch of its own. A failure
     * partway through leaves the earlier items written, unless the caller wraps the call in a
     * transaction, as replaceBookEntities does.
     */
    suspend fun saveBookEntities(items: List<BookEntity>) {
        val dao = requireDb().bookDao()
        for (book in items) {
            val existing = dao.findByBookId(book.bookId)
            if (existing != null) {
                val merged = book.copy(id = existing.id)
                dao.update(merged)
            } else {
                dao.insert(book)
            }
        }
    }

    /**
     * Inside one transaction, deletes all of the user's books and then inserts the list in order,
     * with id reset to 0 and sortOrder set to position + 1. For example, [A, B, C] becomes
     * sortOrder 1, 2, 3. If an insert throws, the same numbered list goes through
     * saveBookEntities. Items inserted before the failure are then found by bookId and updated
     * rather than inserted a second time.
     */
    suspend fun replaceBookEntities(userId: Long, items: List<BookEntity>) {
        val dao = requireDb().bookDao()
        requireDb().withTransaction {
            dao.deleteByUserId(userId)
            // An empty list still removes all of the user's books, because the delete has already
            // run.
            if (items.isEmpty()) return@withTransaction
            try {
                for ((index, item) in items.withIndex()) {
                    dao.insert(item.copy(id = 0, sortOrder = index + 1))
                }
            } catch (e: Exception) {
                // 批量插入失败时逐条按业务 id 更新或插入
                logger.warn("[DbManager] replaceBookEntities fast insert failed, fallback", e.message)
                val orderedItems = items.mapIndexed { index, item ->
                    item.copy(id = 0, sortOrder = index + 1)
                }
                saveBookEntities(orderedItems)
            }
        }
    }

    /**
     * Rows are sorted in memory by sortBooksetEntities.
     */
    suspend fun listBooksetEntities(): List<BooksetEntity> {
        val dao = requireDb().booksetDao()
        return sortBooksetEntities(dao.findAll())
    }

    /**
     * Upserts by bsId. On update, a stored positive sortOrder survives when the incoming one is 0
     * or less. For example, stored 4 with incoming 0 keeps 4. Inserts write the incoming sortOrder
     * unchanged.
     */
    suspend fun saveBooksetEntities(items: List<BooksetEntity>) {
        val dao = requireDb().booksetDao()
        for (item in items) {
            val existing = dao.findByBsId(item.bsId)
            if (existing != null) {
                var merged = item.copy(id = existing.id)
                if (merged.sortOrder <= 0 && existing.sortOrder > 0) {
                    merged = merged.copy(sortOrder = existing.sortOrder)
                }
                dao.update(merged)
            } else {
                dao.insert(item)
            }
        }
    }

    /**
     * Same delete-then-numbered-insert scheme as replaceBookEntities, for booksets. The fallback
     * items already carry positive sortOrder values, so saveBooksetEntities writes those new
     * numbers instead of keeping the stored ones.
     */
    suspend fun replaceBooksetEntities(userId: Long, items: List<BooksetEntity>) {
        val dao = requireDb().booksetDao()
        requireDb().withTransaction {
            dao.deleteByUserId(userId)
            if (items.isEmpty()) return@withTransaction
            try {
                for ((index, item) in items.withIndex()) {
                    dao.insert(item.copy(id = 0, sortOrder = index + 1))
                }
            } catch (e: Exception) {
                // 批量插入失败时逐条按业务 id 更新或插入
                logger.warn("[DbManager] replaceBooksetEntities fast insert failed, fallback", e.message)
                val orderedItems = items.mapIndexed { index, item ->
                    item.copy(id = 0, sortOrder = index + 1)
                }
                saveBooksetEntities(orderedItems)
            }
        }
    }

    /**
     * Rows are sorted in memory by sortShopEntities.
     */
    suspend fun listShopEntities(): List<ShopEntity> {
        val dao = requireDb().shopDao()
        val shops = dao.findAll()
        return sortShopEntities(shops)
    }

    /**
     * Upserts by storeId. As in saveBook, the incoming sortOrder always replaces the stored one on
     * update.
     */
    suspend fun saveShop(shop: ShopEntity): Boolean {
        return try {
            val shopDao = requireDb().shopDao()
            val existing = shopDao.findByStoreId(shop.storeId)
            if (existing != null) {
                shopDao.update(shop.copy(id = existing.id))
            } else {
                shopDao.insert(shop)
            }
            true
        } catch (e: Exception) {
            logger.error("[DbManager] saveShop error", e.message)
            false
        }
    }

    /**
     * Same sortOrder-preserving upsert as saveBooksetEntities, keyed by storeId.
     */
    suspend fun saveShopEntities(items: List<ShopEntity>) {
        val dao = requireDb().shopDao()
        for (shop in items) {
            val existing = dao.findByStoreId(shop.storeId)
            if (existing != null) {
                var merged = shop.copy(id = existing.id)
                if (merged.sortOrder <= 0 && existing.sortOrder > 0) {
                    merged = merged.copy(sortOrder = existing.sortOrder)
                }
                dao.update(merged)
            } else {
                dao.insert(shop)
            }
        }
    }

    /**
     * Numbers the shops 1..n and passes the whole delete-and-insert to ShopDao.replaceByUserId.
     * There is no fallback path here, so any exception from the DAO reaches the caller.
     */
    suspend fun replaceShopEntities(userId: Long, items: List<ShopEntity>) {
        val dao = requireDb().shopDao()
        val orderedItems = items.mapIndexed { index, item ->
            item.copy(id = 0, sortOrder = index + 1)
        }
        dao.replaceByUserId(userId, orderedItems)
    }

    /**
     * Sorts by sortOrder ascending, then by a tie-breaking id. Orders of 0 or less map to
     * Long.MAX_VALUE, so they come last. For example, sortOrders [2, 0, 1] on ids 5, 6, 7 give ids
     * 7, 5, 6. sortedWith is stable, so rows equal on both keys keep the order the DAO returned.
     */
    private fun sortBookEntities(items: List<BookEntity>): List<BookEntity> {
        return items.sortedWith(
            compareBy<BookEntity> { resolveBookSortOrder(it) }
                .thenBy { resolveBookStableId(it) },
        )
    }

    private fun resolveBookSortOrder(item: BookEntity): Long {
        return if (item.sortOrder > 0) item.sortOrder.toLong() else Long.MAX_VALUE
    }

    /**
     * The tie-breaker prefers the local row id. It falls back to bookId when the row has no id,
     * and to 0 when neither is positive.
     */
    private fun resolveBookStableId(item: BookEntity): Long {
        return when {
            item.id > 0 -> item.id
            item.bookId > 0 -> item.bookId
            else -> 0L
        }
    }

    /**
     * Same ordering rules as sortBookEntities.
     */
    private fun sortBooksetEntities(items: List<BooksetEntity>): List<BooksetEntity> {
        return items.sortedWith(
            compareBy<BooksetEntity> { resolveBooksetSortOrder(it) }
                .thenBy { resolveBooksetStableId(it) },
        )
    }

    private fun resolveBooksetSortOrder(item: BooksetEntity): Long {
        return if (item.sortOrder > 0) item.sortOrder.toLong() else Long.MAX_VALUE
    }

    /**
     * Same tie-breaker rules, with bsId as the fallback.
     */
    private fun resolveBooksetStableId(item: BooksetEntity): Long {
        return when {
            item.id > 0 -> item.id
            item.bsId > 0 -> item.bsId
            else -> 0L
        }
    }

    /**
     * Same ordering rules as sortBookEntities.
     */
    private fun sortShopEntities(items: List<ShopEntity>): List<ShopEntity> {
        return items.sortedWith(
            compareBy<ShopEntity> { resolveShopSortOrder(it) }
                .thenBy { resolveShopStableId(it) },
        )
    }

    private fun resolveShopSortOrder(item: ShopEntity): Long {
        return if (item.sortOrder > 0) item.sortOrder.toLong() else Long.MAX_VALUE
    }

    /**
     * Same tie-breaker rules, with storeId as the fallback.
     */
    private fun resolveShopStableId(item: ShopEntity): Long {
        return when {
            item.id > 0 -> item.id
            item.storeId > 0 -> item.storeId
            else -> 0L
        }
    }

    companion object {
        /**
         * The file name passed to Room. Changing it opens a different, empty file instead of
         * migrating the existing one.
         */
        private const val DB_NAME = "valrorio_v2.db"

        @Volatile
        private var instance: DbManager? = null

        /**
         * Double-checked lazy singleton. The volatile read avoids taking the lock once the
         * instance exists, and the second null check inside synchronized stops two threads from
         * each creating an instance.
         */
        fun getInstance(): DbManager {
            return instance ?: synchronized(this) {
                instance ?: DbManager().also { instance = it }
            }
        }

        /**
         * Removes rows with duplicate business keys before the unique indices are added, keeping
         * the lowest row id for each key. For example, two users rows with ids 3 and 8 that share
         * a user_id lose row 8. A unique index cannot be created while duplicates remain.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("DELETE FROM users WHERE id NOT IN (SELECT MIN(id) FROM users GROUP BY user_id)")
                db.execSQL("DELETE FROM book WHERE id NOT IN (SELECT MIN(id) FROM book GROUP BY book_id)")
                db.execSQL("DELETE FROM bookset WHERE id NOT IN (SELECT MIN(id) FROM bookset GROUP BY bs_id)")
                db.execSQL("DELETE FROM shop WHERE id NOT IN (SELECT MIN(id) FROM shop GROUP BY store_id)")
                // Unique indices on the same key columns that createAllTables indexes for new
                // files.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_users_user_id ON users(user_id)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_book_book_id ON book(book_id)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_bookset_bs_id ON bookset(bs_id)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_shop_store_id ON shop(store_id)")
            }
        }

        /**
         * DEFAULT '' gives rows that already exist a value, so they satisfy NOT NULL.
         * saveUserEntity treats that empty value as blank.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE users ADD COLUMN book_sort TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Same step for shop_sort, which also gets an empty default for rows that already exist.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE users ADD COLUMN shop_sort TEXT NOT NULL DEFAULT ''")
            }
        }
    }
}
