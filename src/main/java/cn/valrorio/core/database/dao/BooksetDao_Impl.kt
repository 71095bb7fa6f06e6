package cn.valrorio.core.database.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import cn.valrorio.core.database.entities.BooksetEntity
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress("ktlint:standard:backing-property-declaration", "SuspiciousCollectionReassignment", "UNCHECKED_CAST", "LocalVariableName")
public class BooksetDao_Impl(
  __db: RoomDatabase,
) : BooksetDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfBooksetEntity: EntityInsertAdapter<BooksetEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfBooksetEntity = object : EntityInsertAdapter<BooksetEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `bookset` (`id`,`user_id`,`bs_id`,`name`,`members`,`uid`,`role`,`date`,`sort_order`,`json_data`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BooksetEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.userId)
        statement.bindLong(3, entity.bsId)
        statement.bindText(4, entity.name)
        statement.bindLong(5, entity.members.toLong())
        statement.bindLong(6, entity.uid)
        statement.bindText(7, entity.role)
        statement.bindText(8, entity.date)
        statement.bindLong(9, entity.sortOrder.toLong())
        statement.bindText(10, entity.jsonData)
      }
    }
  }

  public override suspend fun insert(entity: BooksetEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfBooksetEntity.insertAndReturnId(_connection, entity)
    _result
  }

  public override suspend fun update(entity: BooksetEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfBooksetEntity.insertAndReturnId(_connection, entity)
    _result
  }

  public override suspend fun findAll(): List<BooksetEntity> {
    val _sql: String = "SELECT * FROM bookset"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfBsId: Int = getColumnIndexOrThrow(_stmt, "bs_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMembers: Int = getColumnIndexOrThrow(_stmt, "members")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfJsonData: Int = getColumnIndexOrThrow(_stmt, "json_data")
        val _result: MutableList<BooksetEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BooksetEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpBsId: Long
          _tmpBsId = _stmt.getLong(_columnIndexOfBsId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMembers: Int
          _tmpMembers = _stmt.getLong(_columnIndexOfMembers).toInt()
          val _tmpUid: Long
          _tmpUid = _stmt.getLong(_columnIndexOfUid)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpJsonData: String
          _tmpJsonData = _stmt.getText(_columnIndexOfJsonData)
          _item = BooksetEntity(_tmpId,_tmpUserId,_tmpBsId,_tmpName,_tmpMembers,_tmpUid,_tmpRole,_tmpDate,_tmpSortOrder,_tmpJsonData)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findByBsId(bsId: Long): BooksetEntity? {
    val _sql: String = "SELECT * FROM bookset WHERE bs_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bsId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfBsId: Int = getColumnIndexOrThrow(_stmt, "bs_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMembers: Int = getColumnIndexOrThrow(_stmt, "members")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfJsonData: Int = getColumnIndexOrThrow(_stmt, "json_data")
        val _result: BooksetEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpBsId: Long
          _tmpBsId = _stmt.getLong(_columnIndexOfBsId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMembers: Int
          _tmpMembers = _stmt.getLong(_columnIndexOfMembers).toInt()
          val _tmpUid: Long
          _tmpUid = _stmt.getLong(_columnIndexOfUid)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpJsonData: String
          _tmpJsonData = _stmt.getText(_columnIndexOfJsonData)
          _result = BooksetEntity(_tmpId,_tmpUserId,_tmpBsId,_tmpName,_tmpMembers,_tmpUid,_tmpRole,_tmpDate,_tmpSortOrder,_tmpJsonData)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findByUserId(userId: Long): List<BooksetEntity> {
    val _sql: String = "SELECT * FROM bookset WHERE user_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfBsId: Int = getColumnIndexOrThrow(_stmt, "bs_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMembers: Int = getColumnIndexOrThrow(_stmt, "members")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfJsonData: Int = getColumnIndexOrThrow(_stmt, "json_data")
        val _result: MutableList<BooksetEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BooksetEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpBsId: Long
          _tmpBsId = _stmt.getLong(_columnIndexOfBsId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMembers: Int
          _tmpMembers = _stmt.getLong(_columnIndexOfMembers).toInt()
          val _tmpUid: Long
          _tmpUid = _stmt.getLong(_columnIndexOfUid)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpDate: String
          _tmpDate = _stmt.getText(_columnIndexOfDate)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpJsonData: String
          _tmpJsonData = _stmt.getText(_columnIndexOfJsonData)
          _item = BooksetEntity(_tmpId,_tmpUserId,_tmpBsId,_tmpName,_tmpMembers,_tmpUid,_tmpRole,_tmpDate,_tmpSortOrder,_tmpJsonData)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByUserId(userId: Long): Unit {
    val _sql: String = "DELETE FROM bookset WHERE user_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
