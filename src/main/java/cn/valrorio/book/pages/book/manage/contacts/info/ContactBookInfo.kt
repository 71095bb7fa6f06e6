/*
 * Holds a book's settings as the contact page uses them. It refreshes them from a stored
 * BookEntity and flattens them into a route map. Updates return a new copy and keep current values
 * wherever the entity gives nothing usable.
 */
package cn.valrorio.book.pages.book.manage.contacts.info

import cn.valrorio.core.database.entities.BookEntity

/**
 * The defaults give an empty, all-false record that updateFromEntity can then fill.
 */
internal data class ContactBookInfo(
    val bookId: Long = 0,
    val bookRole: String = "",
    val getDoc: Boolean = false,
    val modifyDoc: Boolean = false,
    val bookType: String = "",
    val managerRole: Boolean = false,
    val ownerPhone: String = "",
    val raw: Map<String, Any?> = emptyMap(),
) {
    fun updateFromEntity(entity: BookEntity): ContactBookInfo {
        // A null asMap result becomes an empty map, so the key lookups below fall back to the
        // current fields.
        val entityBook = entity.jsonData.asMap() ?: emptyMap()
        val entityOwner = entity.owner.asMap() ?: emptyMap()
        // Blank bookRole or bookType keep the old value. getDoc and modifyDoc try the plain key,
        // then the is-prefixed key, then the current value. managerRole is always recomputed: 1
        // gives true, while 0 or -1 give false.
        return copy(
            bookRole = entity.bookRole.ifBlank { bookRole },
            getDoc = entityBook["getDoc"].asBoolean(entityBook["isGetDoc"].asBoolean(getDoc)),
            modifyDoc = entityBook["modifyDoc"].asBoolean(entityBook["isModifyDoc"].asBoolean(modifyDoc)),
            bookType = entity.bookType.ifBlank { bookType },
            managerRole = entity.managerRole > 0,
            ownerPhone = entityOwner["phone"].asString(ownerPhone),
        )
    }

    /**
     * The owner's phone is nested as owner.phone, the same shape updateFromEntity reads back from
     * entity.owner.
     */
    fun toRouteMap(): Map<String, Any?> =
        mapOf(
            "bookId" to bookId,
            "bookRole" to bookRole,
            "getDoc" to getDoc,
            "modifyDoc" to modifyDoc,
            "bookType" to bookType,
            "managerRole" to managerRole,
            "owner" to mapOf("phone" to ownerPhone),
        )
}
