/*
 * Holds one contact's fields, each defaulting to zero or an empty string.
 */
package cn.valrorio.discover.pages.discover.books.contacts

internal data class DiscoverBookContact(
    val userId: Long = 0L,
    val name: String = "",
    val nickname: String = "",
    val portrait: String = "",
    val role: String = "",
    val roleName: String = "",
) {
    /**
     * Trimmed name, or the trimmed nickname when name is blank; e.g. name "  " and nickname " ab "
     * give "ab".
     */
    val displayName: String
        get() = name.trim().ifBlank { nickname.trim() }
}
