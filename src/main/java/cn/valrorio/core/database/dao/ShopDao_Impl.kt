package cn.valrorio.core.database.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import cn.valrorio.core.database.entities.ShopEntity
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress("ktlint:standard:backing-property-declaration", "SuspiciousCollectionReassignment", "UNCHECKED_CAST", "LocalVariableName")
public class ShopDao_Impl(
  __db: RoomDatabase,
) : ShopDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfShopEntity: EntityInsertAdapter<ShopEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfShopEntity = object : EntityInsertAdapter<ShopEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `shop` (`id`,`user_id`,`store_id`,`store_name`,`store_number`,`contact_count`,`stock_count`,`vip_status`,`share_prize`,`sort_order`,`json_data`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ShopEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.userId)
        statement.bindLong(3, entity.storeId)
        statement.bindText(4, entity.storeName)
        statement.bindText(5, entity.storeNumber)
        statement.bindLong(6, entity.contactCount.toLong())
        statement.bindLong(7, entity.stockCount.toLong())
        statement.bindText(8, entity.vipStatus)
        statement.bindLong(9, entity.sharePrize.toLong())
        statement.bindLong(10, entity.sortOrder.toLong())
        statement.bindText(11, entity.jsonData)
      }
    }
  }

  public override suspend fun insert(entity: ShopEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfShopEntity.insertAndReturnId(_connection, entity)
    _result
  }

  public override suspend fun insertAll(entities: List<ShopEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfShopEntity.insert(_connection, entities)
  }

  public override suspend fun update(entity: ShopEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfShopEntity.insertAndReturnId(_connection, entity)
    _result
  }

  public override suspend fun replaceByUserId(userId: Long, entities: List<ShopEntity>): Unit = performInTransactionSuspending(__db) {
    super@ShopDao_Impl.replaceByUserId(userId, entities)
  }

  public override suspend fun findAll(): List<ShopEntity> {
    val _sql: String = "SELECT * FROM shop"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfStoreId: Int = getColumnIndexOrThrow(_stmt, "store_id")
        val _columnIndexOfStoreName: Int = getColumnIndexOrThrow(_stmt, "store_name")
        val _columnIndexOfStoreNumber: Int = getColumnIndexOrThrow(_stmt, "store_number")
        val _columnIndexOfContactCount: Int = getColumnIndexOrThrow(_stmt, "contact_count")
        val _columnIndexOfStockCount: Int = getColumnIndexOrThrow(_stmt, "stock_count")
        val _columnIndexOfVipStatus: Int = getColumnIndexOrThrow(_stmt, "vip_status")
        val _columnIndexOfSharePrize: Int = getColumnIndexOrThrow(_stmt, "share_prize")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfJsonData: Int = getColumnIndexOrThrow(_stmt, "json_data")
        val _result: MutableList<ShopEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ShopEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpStoreId: Long
          _tmpStoreId = _stmt.getLong(_columnIndexOfStoreId)
          val _tmpStoreName: String
          _tmpStoreName = _stmt.getText(_columnIndexOfStoreName)
          val _tmpStoreNumber: String
          _tmpStoreNumber = _stmt.getText(_columnIndexOfStoreNumber)
          val _tmpContactCount: Int
          _tmpContactCount = _stmt.getLong(_columnIndexOfContactCount).toInt()
          val _tmpStockCount: Int
          _tmpStockCount = _stmt.getLong(_columnIndexOfStockCount).toInt()
          val _tmpVipStatus: String
          _tmpVipStatus = _stmt.getText(_columnIndexOfVipStatus)
          val _tmpSharePrize: Int
          _tmpSharePrize = _stmt.getLong(_columnIndexOfSharePrize).toInt()
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpJsonData: String
          _tmpJsonData = _stmt.getText(_columnIndexOfJsonData)
          _item = ShopEntity(_tmpId,_tmpUserId,_tmpStoreId,_tmpStoreName,_tmpStoreNumber,_tmpContactCount,_tmpStockCount,_tmpVipStatus,_tmpSharePrize,_tmpSortOrder,_tmpJsonData)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findByStoreId(storeId: Long): ShopEntity? {
    val _sql: String = "SELECT * FROM shop WHERE store_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, storeId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfStoreId: Int = getColumnIndexOrThrow(_stmt, "store_id")
        val _columnIndexOfStoreName: Int = getColumnIndexOrThrow(_stmt, "store_name")
        val _columnIndexOfStoreNumber: Int = getColumnIndexOrThrow(_stmt, "store_number")
        val _columnIndexOfContactCount: Int = getColumnIndexOrThrow(_stmt, "contact_count")
        val _columnIndexOfStockCount: Int = getColumnIndexOrThrow(_stmt, "stock_count")
        val _columnIndexOfVipStatus: Int = getColumnIndexOrThrow(_stmt, "vip_status")
        val _columnIndexOfSharePrize: Int = getColumnIndexOrThrow(_stmt, "share_prize")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfJsonData: Int = getColumnIndexOrThrow(_stmt, "json_data")
        val _result: ShopEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpStoreId: Long
          _tmpStoreId = _stmt.getLong(_columnIndexOfStoreId)
          val _tmpStoreName: String
          _tmpStoreName = _stmt.getText(_columnIndexOfStoreName)
          val _tmpStoreNumber: String
          _tmpStoreNumber = _stmt.getText(_columnIndexOfStoreNumber)
          val _tmpContactCount: Int
          _tmpContactCount = _stmt.getLong(_columnIndexOfContactCount).toInt()
          val _tmpStockCount: Int
          _tmpStockCount = _stmt.getLong(_columnIndexOfStockCount).toInt()
          val _tmpVipStatus: String
          _tmpVipStatus = _stmt.getText(_columnIndexOfVipStatus)
          val _tmpSharePrize: Int
          _tmpSharePrize = _stmt.getLong(_columnIndexOfSharePrize).toInt()
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpJsonData: String
          _tmpJsonData = _stmt.getText(_columnIndexOfJsonData)
          _result = ShopEntity(_tmpId,_tmpUserId,_tmpStoreId,_tmpStoreName,_tmpStoreNumber,_tmpContactCount,_tmpStockCount,_tmpVipStatus,_tmpSharePrize,_tmpSortOrder,_tmpJsonData)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findByUserId(userId: Long): List<ShopEntity> {
    val _sql: String = "SELECT * FROM shop WHERE user_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfStoreId: Int = getColumnIndexOrThrow(_stmt, "store_id")
        val _columnIndexOfStoreName: Int = getColumnIndexOrThrow(_stmt, "store_name")
        val _columnIndexOfStoreNumber: Int = getColumnIndexOrThrow(_stmt, "store_number")
        val _columnIndexOfContactCount: Int = getColumnIndexOrThrow(_stmt, "contact_count")
        val _columnIndexOfStockCount: Int = getColumnIndexOrThrow(_stmt, "stock_count")
        val _columnIndexOfVipStatus: Int = getColumnIndexOrThrow(_stmt, "vip_status")
        val _columnIndexOfSharePrize: Int = getColumnIndexOrThrow(_stmt, "share_prize")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
        val _columnIndexOfJsonData: Int = getColumnIndexOrThrow(_stmt, "json_data")
        val _result: MutableList<ShopEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ShopEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpStoreId: Long
          _tmpStoreId = _stmt.getLong(_columnIndexOfStoreId)
          val _tmpStoreName: String
          _tmpStoreName = _stmt.getText(_columnIndexOfStoreName)
          val _tmpStoreNumber: String
          _tmpStoreNumber = _stmt.getText(_columnIndexOfStoreNumber)
          val _tmpContactCount: Int
          _tmpContactCount = _stmt.getLong(_columnIndexOfContactCount).toInt()
          val _tmpStockCount: Int
          _tmpStockCount = _stmt.getLong(_columnIndexOfStockCount).toInt()
          val _tmpVipStatus: String
          _tmpVipStatus = _stmt.getText(_columnIndexOfVipStatus)
          val _tmpSharePrize: Int
          _tmpSharePrize = _stmt.getLong(_columnIndexOfSharePrize).toInt()
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpJsonData: String
          _tmpJsonData = _stmt.getText(_columnIndexOfJsonData)
          _item = ShopEntity(_tmpId,_tmpUserId,_tmpStoreId,_tmpStoreName,_tmpStoreNumber,_tmpContactCount,_tmpStockCount,_tmpVipStatus,_tmpSharePrize,_tmpSortOrder,_tmpJsonData)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByUserId(userId: Long): Unit {
    val _sql: String = "DELETE FROM shop WHERE user_id = ?"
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
