/*
 * Holds a contact's document record and produces a display label plus full and brief route maps.
 */
package cn.valrorio.book.pages.book.manage.contacts.info

internal data class ContactDocInfo(
    val id: Long = 0,
    val realname: String = "",
    val raw: Map<String, Any?> = emptyMap(),
) {
    /**
     * A realname wins; a positive id alone shows the "set" label; otherwise the empty label.
     */
    fun getDisplayName(): String =
        when {
            realname.isNotBlank() -> realname
            id > 0 -> "已设置"
            else -> "暂无"
        }

    /**
     * A non-empty raw is passed through whole, with any extra keys.
     */
    fun toRouteMap(): Map<String, Any?> = raw.ifEmpty {
        mapOf(
            "id" to id,
            "realname" to realname,
        )
    }

    /**
     * Always built from id and realname only, ignoring raw.
     */
    fun toBriefRouteMap(): Map<String, Any?> =
        mapOf(
            "id" to id,
            "realname" to realname,
        )
}
