/*
 * Room database for the user, shop, book and bookset tables at schema version 1, with four
 * abstract DAO accessors that Room implements.
 */
package cn.valrorio.core.database

import androidx.room.Database
import androidx.room.RoomDatabase

import cn.valrorio.core.database.dao.BookDao
import cn.valrorio.core.database.dao.BooksetDao
import cn.valrorio.core.database.dao.ShopDao
import cn.valrorio.core.database.dao.UserDao
import cn.valrorio.core.database.entities.BookEntity
import cn.valrorio.core.database.entities.BooksetEntity
import cn.valrorio.core.database.entities.ShopEntity
import cn.valrorio.core.database.entities.UserEntity

/**
 * With exportSchema false, no schema file is written, so any change to an entity needs a higher
 * version and a migration.
 */
@Database(entities = [UserEntity::class, ShopEntity::class, BookEntity::class, BooksetEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun shopDao(): ShopDao
    abstract fun bookDao(): BookDao
    abstract fun booksetDao(): BooksetDao
}
