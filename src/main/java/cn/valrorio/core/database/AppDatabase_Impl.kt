/*
 * Defines the SQLite schema behind AppDatabase, checks an opened file against it, and hands out
 * the four DAO implementations. When the file is opened, the delegate from createOpenDelegate does
 * the work: createAllTables lays down the users, book, bookset and shop tables, each with a unique
 * index on its business key; onValidateSchema compares each live table with the expected column
 * and index layout; and onOpen starts invalidation tracking. The same four table names appear
 * again in dropAllTables, createInvalidationTracker and clearAllTables. A table that is added or
 * renamed must be changed in every one of those places, as well as in the CREATE and validation
 * blocks. Each DAO is built once, on first request, and then reused.
 */
package cn.valrorio.core.database

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import cn.valrorio.core.database.dao.BookDao
import cn.valrorio.core.database.dao.BookDao_Impl
import cn.valrorio.core.database.dao.BooksetDao
import cn.valrorio.core.database.dao.BooksetDao_Impl
import cn.valrorio.core.database.dao.ShopDao
import cn.valrorio.core.database.dao.ShopDao_Impl
import cn.valrorio.core.database.dao.UserDao
import cn.valrorio.core.database.dao.UserDao_Impl
import kotlin.reflect.KClass

/**
 * Thin wrapper over the androidx.sqlite execSQL extension, so the delegate can call it as
 * SQLite.execSQL(connection, sql). The SQL text runs unchanged.
 */
private object SQLite { fun execSQL(connection: SQLiteConnection, sql: String) = connection.execSQL(sql) }
/**
 * Same kind of wrapper for Room's dropFtsSyncTriggers. Within this class, onPreMigrate is its only
 * caller.
 */
private object DBUtil { fun dropFtsSyncTriggers(connection: SQLiteConnection) = androidx.room.util.dropFtsSyncTriggers(connection) }

/**
 * Supplies the schema, invalidation, converter and DAO hooks that AppDatabase and RoomDatabase
 * leave to a subclass.
 */
class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls still create only one
   * UserDao_Impl. Each DAO receives this database as its constructor argument.
   */
  private val _userDao: Lazy<UserDao> = lazy {
    UserDao_Impl(this)
  }

  /**
   * Same once-only construction for the book DAO.
   */
  private val _bookDao: Lazy<BookDao> = lazy {
    BookDao_Impl(this)
  }

  /**
   * Same once-only construction for the bookset DAO.
   */
  private val _booksetDao: Lazy<BooksetDao> = lazy {
    BooksetDao_Impl(this)
  }

  /**
   * Same once-only construction for the shop DAO.
   */
  private val _shopDao: Lazy<ShopDao> = lazy {
    ShopDao_Impl(this)
  }

  /**
   * The constructor arguments are the schema version (4) followed by two identity hashes. Version
   * 4 has to equal the last target of the Migration chain registered in DbManager (MIGRATION_3_4).
   * Otherwise Room finds no migration path from an older file.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // createAllTables writes the first hash into room_master_table. The two copies must stay
    // identical, because Room compares the stored hash with the ones given here each time the
    // database is opened.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4, "6fd1ce16de675b05a797c3247995d362", "d669550c338aa2d8775a3698c12d5994") {
      // Each table gets an AUTOINCREMENT row id plus a separate business key (user_id, book_id,
      // bs_id, store_id) covered by a unique index. DbManager relies on that key to find existing
      // rows. Every column is NOT NULL without a default, so every insert must supply a value for
      // all of them.
      public override fun createAllTables(connection: SQLiteConnection) {
        // This column list must stay in step with _columnsUsers in onValidateSchema: the same
        // names, the same INTEGER/TEXT types and the same NOT NULL flags.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `users` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` INTEGER NOT NULL, `phone` TEXT NOT NULL, `nick_name` TEXT NOT NULL, `avatar` TEXT NOT NULL, `token` TEXT NOT NULL, `session_id` TEXT NOT NULL, `json_data` TEXT NOT NULL, `identity_status` TEXT NOT NULL, `identity_name` TEXT NOT NULL, `identity_idcard` TEXT NOT NULL, `identity_end_time` TEXT NOT NULL, `identity_signature` TEXT NOT NULL, `identity_sex` TEXT NOT NULL, `vip_status` TEXT NOT NULL, `vip_icon` TEXT NOT NULL, `vip_end_time` TEXT NOT NULL, `finance_status` TEXT NOT NULL, `invoice_status` TEXT NOT NULL, `dy_status` TEXT NOT NULL, `ks_status` TEXT NOT NULL, `show_finance` INTEGER NOT NULL, `hide_trade` INTEGER NOT NULL, `phone_attribution` TEXT NOT NULL, `signature` TEXT NOT NULL, `ks_living` INTEGER NOT NULL, `dy_living` INTEGER NOT NULL, `vip_body` TEXT NOT NULL, `vip_vid` TEXT NOT NULL, `vip_days` INTEGER NOT NULL, `big_pic` INTEGER NOT NULL, `q_format` INTEGER NOT NULL, `func_limit` INTEGER NOT NULL, `vip_vin_count` INTEGER NOT NULL, `vip_start_time` TEXT NOT NULL, `vip_permission` TEXT NOT NULL, `vip_id` INTEGER NOT NULL, `vip_next_vip` TEXT NOT NULL, `book_sort` TEXT NOT NULL, `shop_sort` TEXT NOT NULL)")
        // A plain INSERT that repeats an existing user_id violates this index. For that reason
        // DbManager.saveUserEntity first reads the row by user_id and updates it when found.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_users_user_id` ON `users` (`user_id`)")
        // sort_order stores the 1-based list position that DbManager.replaceBookEntities assigns.
        // DbManager's sorting treats values of 0 or less as unset.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `book` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` INTEGER NOT NULL, `book_id` INTEGER NOT NULL, `book_name` TEXT NOT NULL, `book_type` TEXT NOT NULL, `book_role` TEXT NOT NULL, `role_name` TEXT NOT NULL, `manager_role` INTEGER NOT NULL, `contact_count` INTEGER NOT NULL, `stock_count` INTEGER NOT NULL, `adjust_price` INTEGER NOT NULL, `owner` TEXT NOT NULL, `sort_order` INTEGER NOT NULL, `json_data` TEXT NOT NULL)")
        // The index covers book_id alone, not user_id plus book_id, so a given book_id can exist
        // only once in the whole table.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_book_book_id` ON `book` (`book_id`)")
        // Same row-id-plus-business-key layout. Here bs_id is the key and sort_order holds the
        // list position.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `bookset` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` INTEGER NOT NULL, `bs_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `members` INTEGER NOT NULL, `uid` INTEGER NOT NULL, `role` TEXT NOT NULL, `date` TEXT NOT NULL, `sort_order` INTEGER NOT NULL, `json_data` TEXT NOT NULL)")
        // The index covers bs_id alone, so a bs_id is unique across all users.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_bookset_bs_id` ON `bookset` (`bs_id`)")
        // The shop table follows the same layout, keyed by store_id.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `shop` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_id` INTEGER NOT NULL, `store_id` INTEGER NOT NULL, `store_name` TEXT NOT NULL, `store_number` TEXT NOT NULL, `contact_count` INTEGER NOT NULL, `stock_count` INTEGER NOT NULL, `vip_status` TEXT NOT NULL, `share_prize` INTEGER NOT NULL, `sort_order` INTEGER NOT NULL, `json_data` TEXT NOT NULL)")
        // The index covers store_id alone, so a store_id is unique across all users.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_shop_store_id` ON `shop` (`store_id`)")
        // room_master_table is Room's own bookkeeping table. Its names are unquoted, and it holds
        // the schema identity hash.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The primary key is fixed and the statement is INSERT OR REPLACE, so running it again
        // overwrites the stored hash instead of adding a second row.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6fd1ce16de675b05a797c3247995d362')")
      }

      // Dropping a table in SQLite also drops its indices, so the four unique indices need no
      // separate statements. room_master_table is not dropped here.
      public override fun dropAllTables(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `users`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `book`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `bookset`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `shop`")
      }

      // No seed rows are needed after creation, so a new file starts with four empty tables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Attaches the invalidation tracker to this connection, so writes to the tracked tables can
      // notify observers of Room queries.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes Room's FTS sync triggers before any migration runs. This schema declares no FTS
      // tables, so there are normally none to remove.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        DBUtil.dropFtsSyncTriggers(connection)
      }

      // No extra work after migrations; Room validates the schema afterwards through
      // onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, in the order users, book, bookset, shop, this builds the expected
      // TableInfo in code and reads the actual one from the file. It returns a failed result at
      // the first table that differs, and the remaining tables are not checked. Room treats a
      // failed result as an error and stops opening the database.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // LinkedHashMap keeps the columns in declaration order for the Expected text of an error
        // message. Map equality ignores order, so the comparison itself does not depend on it.
        val _columnsUsers: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The Column arguments are: name, declared type, notNull, position within the primary key
        // (1 for id, 0 for every other column), default value, and the CREATED_FROM_ENTITY origin
        // marker.
        _columnsUsers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("user_id", TableInfo.Column("user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("nick_name", TableInfo.Column("nick_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("avatar", TableInfo.Column("avatar", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("token", TableInfo.Column("token", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("session_id", TableInfo.Column("session_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // A column added to UserEntity needs a matching entry here and in the CREATE TABLE
        // statement. A file created by older code also needs an ALTER TABLE step in DbManager's
        // migrations.
        _columnsUsers.put("json_data", TableInfo.Column("json_data", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("identity_status", TableInfo.Column("identity_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("identity_name", TableInfo.Column("identity_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("identity_idcard", TableInfo.Column("identity_idcard", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("identity_end_time", TableInfo.Column("identity_end_time", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("identity_signature", TableInfo.Column("identity_signature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("identity_sex", TableInfo.Column("identity_sex", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("vip_status", TableInfo.Column("vip_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("vip_icon", TableInfo.Column("vip_icon", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("vip_end_time", TableInfo.Column("vip_end_time", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("finance_status", TableInfo.Column("finance_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("invoice_status", TableInfo.Column("invoice_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("dy_status", TableInfo.Column("dy_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("ks_status", TableInfo.Column("ks_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("show_finance", TableInfo.Column("show_finance", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("hide_trade", TableInfo.Column("hide_trade", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("phone_attribution", TableInfo.Column("phone_attribution", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("signature", TableInfo.Column("signature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("ks_living", TableInfo.Column("ks_living", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("dy_living", TableInfo.Column("dy_living", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("vip_body", TableInfo.Column("vip_body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("vip_vid", TableInfo.Column("vip_vid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("vip_days", TableInfo.Column("vip_days", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("big_pic", TableInfo.Column("big_pic", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("q_format", TableInfo.Column("q_format", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("func_limit", TableInfo.Column("func_limit", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("vip_vin_count", TableInfo.Column("vip_vin_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("vip_start_time", TableInfo.Column("vip_start_time", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("vip_permission", TableInfo.Column("vip_permission", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("vip_id", TableInfo.Column("vip_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("vip_next_vip", TableInfo.Column("vip_next_vip", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // book_sort and shop_sort are the columns that MIGRATION_2_3 and MIGRATION_3_4 add to
        // files from earlier versions. New files get them directly from createAllTables.
        _columnsUsers.put("book_sort", TableInfo.Column("book_sort", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsers.put("shop_sort", TableInfo.Column("shop_sort", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The set of foreign keys is empty. Rows in the other tables refer to a user only through
        // a plain user_id value, which SQLite does not enforce.
        val _foreignKeysUsers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsers: MutableSet<TableInfo.Index> = mutableSetOf()
        // The Index arguments are: name, unique flag, indexed columns, and the sort order of each
        // column.
        _indicesUsers.add(TableInfo.Index("index_users_user_id", true, listOf("user_id"), listOf("ASC")))
        val _infoUsers: TableInfo = TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers)
        // read() queries the file for the named table's actual columns, foreign keys and indices.
        // A table that does not exist comes back with no columns, so it fails the comparison.
        val _existingUsers: TableInfo = read(connection, "users")
        // The failure message names the entity class and prints both layouts one after the other,
        // so a log shows which column or index differs.
        if (!_infoUsers.equals(_existingUsers)) {
          return ValidationResult(false, """
              |users(cn.valrorio.core.database.entities.UserEntity).
              | Expected:
              |""".trimMargin() + _infoUsers + """
              |
              | Found:
              |""".trimMargin() + _existingUsers)
        }
        // Same check for the book table. It runs only when the users table matched.
        val _columnsBook: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsBook.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBook.put("user_id", TableInfo.Column("user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBook.put("book_id", TableInfo.Column("book_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBook.put("book_name", TableInfo.Column("book_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBook.put("book_type", TableInfo.Column("book_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBook.put("book_role", TableInfo.Column("book_role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBook.put("role_name", TableInfo.Column("role_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBook.put("manager_role", TableInfo.Column("manager_role", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBook.put("contact_count", TableInfo.Column("contact_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBook.put("stock_count", TableInfo.Column("stock_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBook.put("adjust_price", TableInfo.Column("adjust_price", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBook.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBook.put("sort_order", TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBook.put("json_data", TableInfo.Column("json_data", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBook: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBook: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected unique index on book_id, matching the CREATE UNIQUE INDEX statement in
        // createAllTables.
        _indicesBook.add(TableInfo.Index("index_book_book_id", true, listOf("book_id"), listOf("ASC")))
        val _infoBook: TableInfo = TableInfo("book", _columnsBook, _foreignKeysBook, _indicesBook)
        val _existingBook: TableInfo = read(connection, "book")
        if (!_infoBook.equals(_existingBook)) {
          return ValidationResult(false, """
              |book(cn.valrorio.core.database.entities.BookEntity).
              | Expected:
              |""".trimMargin() + _infoBook + """
              |
              | Found:
              |""".trimMargin() + _existingBook)
        }
        // Same check for the bookset table. It runs only when users and book both matched.
        val _columnsBookset: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsBookset.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookset.put("user_id", TableInfo.Column("user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookset.put("bs_id", TableInfo.Column("bs_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookset.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookset.put("members", TableInfo.Column("members", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookset.put("uid", TableInfo.Column("uid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookset.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookset.put("date", TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookset.put("sort_order", TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookset.put("json_data", TableInfo.Column("json_data", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBookset: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBookset: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected unique index on bs_id.
        _indicesBookset.add(TableInfo.Index("index_bookset_bs_id", true, listOf("bs_id"), listOf("ASC")))
        val _infoBookset: TableInfo = TableInfo("bookset", _columnsBookset, _foreignKeysBookset, _indicesBookset)
        val _existingBookset: TableInfo = read(connection, "bookset")
        if (!_infoBookset.equals(_existingBookset)) {
          return ValidationResult(false, """
              |bookset(cn.valrorio.core.database.entities.BooksetEntity).
              | Expected:
              |""".trimMargin() + _infoBookset + """
              |
              | Found:
              |""".trimMargin() + _existingBookset)
        }
        // Same check for the shop table. It runs only when the first three tables matched.
        val _columnsShop: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsShop.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShop.put("user_id", TableInfo.Column("user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShop.put("store_id", TableInfo.Column("store_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShop.put("store_name", TableInfo.Column("store_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShop.put("store_number", TableInfo.Column("store_number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShop.put("contact_count", TableInfo.Column("contact_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShop.put("stock_count", TableInfo.Column("stock_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShop.put("vip_status", TableInfo.Column("vip_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShop.put("share_prize", TableInfo.Column("share_prize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShop.put("sort_order", TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShop.put("json_data", TableInfo.Column("json_data", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysShop: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesShop: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected unique index on store_id.
        _indicesShop.add(TableInfo.Index("index_shop_store_id", true, listOf("store_id"), listOf("ASC")))
        val _infoShop: TableInfo = TableInfo("shop", _columnsShop, _foreignKeysShop, _indicesShop)
        val _existingShop: TableInfo = read(connection, "shop")
        if (!_infoShop.equals(_existingShop)) {
          return ValidationResult(false, """
              |shop(cn.valrorio.core.database.entities.ShopEntity).
              | Expected:
              |""".trimMargin() + _infoShop + """
              |
              | Found:
              |""".trimMargin() + _existingShop)
        }
        // Reached only when all four tables match their expected layout.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty because the schema has no FTS shadow tables and no views. A new table
   * whose changes observers must see has to be added to the list of names.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "users", "book", "bookset", "shop")
  }

  /**
   * Deletes every row from the four tables. The false argument is the hasForeignKeys flag, which
   * matches a schema that declares no foreign keys.
   */
  public override fun clearAllTables() {
    super.performClear(false, "users", "book", "bookset", "shop")
  }

  /**
   * Maps each DAO interface to the type converter classes its implementation declares. Room uses
   * this list to match converter instances given to its builder with the DAOs that need them.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(UserDao::class, UserDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BookDao::class, BookDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BooksetDao::class, BooksetDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ShopDao::class, ShopDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Both the set of specs and the list of auto-migrations are empty. Every version step comes from
   * the hand-written Migration objects that DbManager registers.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each of the four getters returns the DAO held by its lazy field; the first call constructs it.
   */
  public override fun userDao(): UserDao = _userDao.value

  public override fun bookDao(): BookDao = _bookDao.value

  public override fun booksetDao(): BooksetDao = _booksetDao.value

  public override fun shopDao(): ShopDao = _shopDao.value
}
