/*
 * Declares Room queries on the user table, keyed by user_id: REPLACE inserts, lookups, deletes and
 * single-column updates of two sort strings.
 */
package cn.valrorio.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cn.valrorio.core.database.entities.UserEntity

@Dao
interface UserDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: UserEntity): Long
    
    /**
     * Like insert, this is an insert with REPLACE, so a missing row is created rather than
     * skipped, and the returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(entity: UserEntity): Long
    
    @Query("SELECT * FROM user WHERE user_id = :userId")
    suspend fun findByUserId(userId: Long): UserEntity?
    
    @Query("SELECT * FROM user")
    suspend fun findAll(): List<UserEntity>
    
    @Query("DELETE FROM user WHERE user_id = :userId")
    suspend fun deleteByUserId(userId: Long)
    
    @Query("DELETE FROM user")
    suspend fun deleteAll()
    
    /**
     * Returns the count of updated rows, so 0 means no user has that id.
     */
    @Query("UPDATE user SET book_sort = :bookSort WHERE user_id = :userId")
    suspend fun updateBookSort(userId: Long, bookSort: String): Int
    
    @Query("UPDATE user SET shop_sort = :shopSort WHERE user_id = :userId")
    suspend fun updateShopSort(userId: Long, shopSort: String): Int
}
