/*
 * Implements BookDao over the SQLite driver API: each method prepares one SQL statement on a
 * connection from performSuspending, binds its arguments, steps it and closes it in a finally
 * block. Writes run on a writable connection inside a transaction; reads use a read-only
 * connection without one. One shared insert adapter serves both insert and update, so both issue
 * the same INSERT OR REPLACE. The three queries resolve every column index by name first, then
 * read each row's fields in BookEntity constructor order.
 */
package cn.valrorio.core.database.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import cn.valrorio.core.database.entities.BookEntity

import kotlin.reflect.KClass

/**
 * Turns off lint style checks for this class only; runtime behavior is unaffected.
 */
@Suppress("ktlint", "ktlint:standard:class-signature")
public class BookDao_Impl(
  __db: RoomDatabase,
) : BookDao {
  /**
   * Database handle passed to every performSuspending call, which supplies the connection and any
   * transaction.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insert and update; it holds the statement text and the
   * mapping of entity fields to placeholders.
   */
  private val __insertAdapterOfBookEntity: EntityInsertAdapter<BookEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfBookEntity = object : EntityInsertAdapter<BookEntity>() {
      // id goes through nullif(?, 0): an id of 0 becomes NULL, so for an integer primary key
      // SQLite picks a new row id, while any other id names the row. OR REPLACE deletes a row that
      // conflicts on a primary or unique key before inserting. The column order here must match
      // the bind indices below.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `book` (`id`,`user_id`,`book_id`,`book_name`,`book_type`,`book_role`,`role_name`,`manager_role`,`contact_count`,`stock_count`,`adjust_price`,`owner`,`sort_order`,`json_data`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list exactly, e.g. index 3 is book_id;
      // reordering one side without the other writes values into the wrong columns. Int fields are
      // widened with toLong because bindLong takes a 64-bit value.
      protected override fun bind(statement: SQLiteStatement, entity: BookEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.userId)
        statement.bindLong(3, entity.bookId)
        statement.bindText(4, entity.bookName)
        statement.bindText(5, entity.bookType)
        statement.bindText(6, entity.bookRole)
        statement.bindText(7, entity.roleName)
        statement.bindLong(8, entity.managerRole.toLong())
        statement.bindLong(9, entity.contactCount.toLong())
        statement.bindLong(10, entity.stockCount.toLong())
        statement.bindLong(11, entity.adjustPrice.toLong())
        statement.bindText(12, entity.owner)
        statement.bindLong(13, entity.sortOrder.toLong())
        statement.bindText(14, entity.jsonData)
      }
    }
  }

  /**
   * insertAndReturnId returns the row id of the written row, e.g. the fresh id SQLite assigned
   * when entity.id was 0.
   */
  public override suspend fun insert(entity: BookEntity): Long = performSuspending(__db, false, true)
      { _connection ->
    val _result: Long = __insertAdapterOfBookEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Uses the same adapter as insert, so this is an INSERT OR REPLACE too: a matching id replaces
   * the whole row, and an entity with id 0 is added as a new row rather than changing an existing
   * one.
   */
  public override suspend fun update(entity: BookEntity): Long = performSuspending(__db, false, true)
      { _connection ->
    val _result: Long = __insertAdapterOfBookEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Returns every book row; the query has no ORDER BY, so list order is whatever SQLite yields,
   * and an empty table gives an empty list.
   */
  public override suspend fun findAll(): List<BookEntity> {
    val _sql: String = "SELECT * FROM book"
    // Arguments true, false mean a read-only connection and no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once, before any row is read; getColumnIndexOrThrow throws
        // when the result lacks a column, so a renamed column fails here instead of reading the
        // wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "book_id")
        val _columnIndexOfBookName: Int = getColumnIndexOrThrow(_stmt, "book_name")
        val _columnIndexOfBookType: Int = getColumnIndexOrThrow(_stmt, "book_type")
        val _columnIndexOfBookRole: Int = getColumnIndexOrThrow(_stmt, "book_role")
        val _columnIndexOfRoleName: Int = getColumnIndexOrThrow(_stmt, "role_name")
        val _columnIndexOfManagerRole: Int = getColumnIndexOrThrow(_stmt, "manager_role")
        val _columnIndexOfContactCount: Int = getColumnIndexOrThrow(_stmt, "contact_count")
        val _columnIndexOfStockCount: Int = getColumnIndexOrThrow(_stmt, "stock_count")
        val _columnIndexOfAdjustPrice: Int = getColumnIndexOrThrow(_stmt, "adjust_price")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfJsonData: Int = getColumnIndexOrThrow(_stmt, "json_data")
        val _result: MutableList<BookEntity> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one, ending the loop.
        while (_stmt.step()) {
          val _item: BookEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpBookName: String
          _tmpBookName = _stmt.getText(_columnIndexOfBookName)
          val _tmpBookType: String
          _tmpBookType = _stmt.getText(_columnIndexOfBookType)
          val _tmpBookRole: String
          _tmpBookRole = _stmt.getText(_columnIndexOfBookRole)
          val _tmpRoleName: String
          _tmpRoleName = _stmt.getText(_columnIndexOfRoleName)
          val _tmpManagerRole: Int
          // SQLite integers come back as Long; toInt keeps only the low 32 bits, so a stored
          // 4294967297 reads as 1.
          _tmpManagerRole = _stmt.getLong(_columnIndexOfManagerRole).toInt()
          val _tmpContactCount: Int
          _tmpContactCount = _stmt.getLong(_columnIndexOfContactCount).toInt()
          val _tmpStockCount: Int
          _tmpStockCount = _stmt.getLong(_columnIndexOfStockCount).toInt()
          val _tmpAdjustPrice: Int
          _tmpAdjustPrice = _stmt.getLong(_columnIndexOfAdjustPrice).toInt()
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpJsonData: String
          _tmpJsonData = _stmt.getText(_columnIndexOfJsonData)
          // Arguments are positional and must stay in BookEntity's constructor order.
          _item =
              BookEntity(_tmpId,_tmpUserId,_tmpBookId,_tmpBookName,_tmpBookType,_tmpBookRole,_tmpRoleName,_tmpManagerRole,_tmpContactCount,_tmpStockCount,_tmpAdjustPrice,_tmpOwner,_tmpSortOrder,_tmpJsonData)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Matches on book_id, not on the id key; when several rows share a book_id only the first row
   * stepped is returned, and no match gives null.
   */
  public override suspend fun findByBookId(bookId: Long): BookEntity? {
    val _sql: String = "SELECT * FROM book WHERE book_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The query's only placeholder is index 1.
        _stmt.bindLong(_argIndex, bookId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "book_id")
        val _columnIndexOfBookName: Int = getColumnIndexOrThrow(_stmt, "book_name")
        val _columnIndexOfBookType: Int = getColumnIndexOrThrow(_stmt, "book_type")
        val _columnIndexOfBookRole: Int = getColumnIndexOrThrow(_stmt, "book_role")
        val _columnIndexOfRoleName: Int = getColumnIndexOrThrow(_stmt, "role_name")
        val _columnIndexOfManagerRole: Int = getColumnIndexOrThrow(_stmt, "manager_role")
        val _columnIndexOfContactCount: Int = getColumnIndexOrThrow(_stmt, "contact_count")
        val _columnIndexOfStockCount: Int = getColumnIndexOrThrow(_stmt, "stock_count")
        val _columnIndexOfAdjustPrice: Int = getColumnIndexOrThrow(_stmt, "adjust_price")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfJsonData: Int = getColumnIndexOrThrow(_stmt, "json_data")
        val _result: BookEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpBookName: String
          _tmpBookName = _stmt.getText(_columnIndexOfBookName)
          val _tmpBookType: String
          _tmpBookType = _stmt.getText(_columnIndexOfBookType)
          val _tmpBookRole: String
          _tmpBookRole = _stmt.getText(_columnIndexOfBookRole)
          val _tmpRoleName: String
          _tmpRoleName = _stmt.getText(_columnIndexOfRoleName)
          val _tmpManagerRole: Int
          _tmpManagerRole = _stmt.getLong(_columnIndexOfManagerRole).toInt()
          val _tmpContactCount: Int
          _tmpContactCount = _stmt.getLong(_columnIndexOfContactCount).toInt()
          val _tmpStockCount: Int
          _tmpStockCount = _stmt.getLong(_columnIndexOfStockCount).toInt()
          val _tmpAdjustPrice: Int
          _tmpAdjustPrice = _stmt.getLong(_columnIndexOfAdjustPrice).toInt()
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpJsonData: String
          _tmpJsonData = _stmt.getText(_columnIndexOfJsonData)
          _result =
              BookEntity(_tmpId,_tmpUserId,_tmpBookId,_tmpBookName,_tmpBookType,_tmpBookRole,_tmpRoleName,_tmpManagerRole,_tmpContactCount,_tmpStockCount,_tmpAdjustPrice,_tmpOwner,_tmpSortOrder,_tmpJsonData)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all books whose user_id equals userId, mapped exactly as in findAll; a user with no
   * books gives an empty list.
   */
  public override suspend fun findByUserId(userId: Long): List<BookEntity> {
    val _sql: String = "SELECT * FROM book WHERE user_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "book_id")
        val _columnIndexOfBookName: Int = getColumnIndexOrThrow(_stmt, "book_name")
        val _columnIndexOfBookType: Int = getColumnIndexOrThrow(_stmt, "book_type")
        val _columnIndexOfBookRole: Int = getColumnIndexOrThrow(_stmt, "book_role")
        val _columnIndexOfRoleName: Int = getColumnIndexOrThrow(_stmt, "role_name")
        val _columnIndexOfManagerRole: Int = getColumnIndexOrThrow(_stmt, "manager_role")
        val _columnIndexOfContactCount: Int = getColumnIndexOrThrow(_stmt, "contact_count")
        val _columnIndexOfStockCount: Int = getColumnIndexOrThrow(_stmt, "stock_count")
        val _columnIndexOfAdjustPrice: Int = getColumnIndexOrThrow(_stmt, "adjust_price")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfJsonData: Int = getColumnIndexOrThrow(_stmt, "json_data")
        val _result: MutableList<BookEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BookEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpBookName: String
          _tmpBookName = _stmt.getText(_columnIndexOfBookName)
          val _tmpBookType: String
          _tmpBookType = _stmt.getText(_columnIndexOfBookType)
          val _tmpBookRole: String
          _tmpBookRole = _stmt.getText(_columnIndexOfBookRole)
          val _tmpRoleName: String
          _tmpRoleName = _stmt.getText(_columnIndexOfRoleName)
          val _tmpManagerRole: Int
          _tmpManagerRole = _stmt.getLong(_columnIndexOfManagerRole).toInt()
          val _tmpContactCount: Int
          _tmpContactCount = _stmt.getLong(_columnIndexOfContactCount).toInt()
          val _tmpStockCount: Int
          _tmpStockCount = _stmt.getLong(_columnIndexOfStockCount).toInt()
          val _tmpAdjustPrice: Int
          _tmpAdjustPrice = _stmt.getLong(_columnIndexOfAdjustPrice).toInt()
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpJsonData: String
          _tmpJsonData = _stmt.getText(_columnIndexOfJsonData)
          _item =
              BookEntity(_tmpId,_tmpUserId,_tmpBookId,_tmpBookName,_tmpBookType,_tmpBookRole,_tmpRoleName,_tmpManagerRole,_tmpContactCount,_tmpStockCount,_tmpAdjustPrice,_tmpOwner,_tmpSortOrder,_tmpJsonData)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every book of the user inside a writable transaction; no count is returned, so the
   * caller cannot tell how many rows were deleted.
   */
  public override suspend fun deleteByUserId(userId: Long): Unit {
    val _sql: String = "DELETE FROM book WHERE user_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        // One step runs the DELETE; it produces no result rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports that no type converters are required, since every BookEntity field binds directly as
   * an SQLite integer or text.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
