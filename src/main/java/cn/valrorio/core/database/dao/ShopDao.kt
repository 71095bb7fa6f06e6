/*
 * Declares Room access to the shop table and adds replaceByUserId, which swaps a user's whole shop
 * list by deleting it and then inserting the given entities.
 */
package cn.valrorio.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import cn.valrorio.core.database.entities.ShopEntity

/**
 * 门店（Shop）DAO
 */
@Dao
interface ShopDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: ShopEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<ShopEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(entity: ShopEntity): Long

    @Query("SELECT * FROM shop")
    suspend fun findAll(): List<ShopEntity>

    @Query("SELECT * FROM shop WHERE store_id = :storeId")
    suspend fun findByStoreId(storeId: Long): ShopEntity?

    @Query("SELECT * FROM shop WHERE user_id = :userId")
    suspend fun findByUserId(userId: Long): List<ShopEntity>

    @Query("DELETE FROM shop WHERE user_id = :userId")
    suspend fun deleteByUserId(userId: Long)

    @Transaction
    suspend fun replaceByUserId(userId: Long, entities: List<ShopEntity>) {
        deleteByUserId(userId)
        // An empty list skips the insert and leaves the user with no shops; entities are inserted
        // as given, and their user_id is not checked against userId.
        if (entities.isNotEmpty()) insertAll(entities)
    }
}
