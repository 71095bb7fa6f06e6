/*
 * Holds a book's role and document permission flags, refreshed from a stored BookEntity and turned
 * into a map for navigation; updateFromEntity returns a new copy instead of changing this one.
 */
package cn.valrorio.book.pages.book.manage.contacts.history_info

import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asString
import cn.valrorio.core.database.entities.BookEntity

data class HistoryInfoBookInfo(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val getDoc: Boolean = false,
    val modifyDoc: Boolean = false,
    val raw: Map<String, Any?> = emptyMap(),
) {
    fun updateFromEntity(entity: BookEntity): HistoryInfoBookInfo {
        // When asMap yields null, an empty map stands in, so each lookup falls back to the current
        // value.
        val root = asMap(entity.jsonData).orEmpty()
        // The entity's bookRole wins unless blank; each flag reads its plain key, with the result
        // for the "is"-prefixed key passed as the fallback.
        return copy(
            bookRole = entity.bookRole.ifBlank { asString(root["bookRole"], bookRole) },
            getDoc = asBoolean(root["getDoc"], asBoolean(root["isGetDoc"], getDoc)),
            modifyDoc = asBoolean(root["modifyDoc"], asBoolean(root["isModifyDoc"], modifyDoc)),
        )
    }

    fun toRouteMap(): Map<String, Any?> {
        // A non-empty raw map is returned as is, even if it disagrees with the fields.
        if (raw.isNotEmpty()) return raw
        return mapOf(
            "bookId" to bookId,
            "bookRole" to bookRole,
            "getDoc" to getDoc,
            "modifyDoc" to modifyDoc,
        )
    }
}
