/*
 * Converts the booksets into entities using the user ID, then saves them through dbManager.
 */
package cn.valrorio.finance.pages.bookset.manage.create

import cn.valrorio.common.models.Bookset
import cn.valrorio.core.database.dbManager

suspend fun saveBooksets(booksets: List<Bookset>, userId: Long) {
    dbManager.saveBooksetEntities(booksets.toBooksetEntities(userId))
}
