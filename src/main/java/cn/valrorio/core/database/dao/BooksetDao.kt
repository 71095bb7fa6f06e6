/*
 * Declares Room access to the bookset table: REPLACE writes returning the row id, lookups by bs_id
 * or user_id, and a per-user delete.
 */
package cn.valrorio.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cn.valrorio.core.database.entities.BooksetEntity

/**
 * 帐套集（Bookset）DAO
 */
@Dao
interface BooksetDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: BooksetEntity): Long

    /**
     * REPLACE makes this insert when no row conflicts.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(entity: BooksetEntity): Long

    @Query("SELECT * FROM bookset")
    suspend fun findAll(): List<BooksetEntity>

    /**
     * Null when no row has this bs_id.
     */
    @Query("SELECT * FROM bookset WHERE bs_id = :bsId")
    suspend fun findByBsId(bsId: Long): BooksetEntity?

    @Query("SELECT * FROM bookset WHERE user_id = :userId")
    suspend fun findByUserId(userId: Long): List<BooksetEntity>

    @Query("DELETE FROM bookset WHERE user_id = :userId")
    suspend fun deleteByUserId(userId: Long)
}
