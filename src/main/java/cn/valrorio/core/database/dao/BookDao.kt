/*
 * Declares Room access to the book table: REPLACE writes that return the row id, lookups by
 * book_id or user_id, and a per-user delete, all carried out by BookDao_Impl.
 */
package cn.valrorio.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import cn.valrorio.core.database.entities.BookEntity

/**
 * 账套（Book）DAO
 */
@Dao
interface BookDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: BookEntity): Long

    /**
     * REPLACE again, so this inserts a new row when nothing conflicts instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(entity: BookEntity): Long

    @Query("SELECT * FROM book")
    suspend fun findAll(): List<BookEntity>

    @Query("SELECT * FROM book WHERE book_id = :bookId")
    suspend fun findByBookId(bookId: Long): BookEntity?

    @Query("SELECT * FROM book WHERE user_id = :userId")
    suspend fun findByUserId(userId: Long): List<BookEntity>

    @Query("DELETE FROM book WHERE user_id = :userId")
    suspend fun deleteByUserId(userId: Long)
}
