/*
 * Holds one contact's fields for a book's contacts screen, with zero, empty or false defaults so a
 * partly known contact can still be built. displayName picks the first non-blank naming field, and
 * matches, withAlias and toRouteMap build on that choice. showDateLimit and showDocTip read
 * permissions from a ContactBookState, and showDocTip is true only when showDateLimit is false.
 * The two map methods flatten the state into string-keyed maps.
 */
package cn.valrorio.book.pages.book.manage.contacts.contacts

data class ContactItemState(
    val userId: Long = 0L,
    val name: String = "",
    val name2: String = "",
    val userAlias: String = "",
    val nickname: String = "",
    val realname: String = "",
    val phone: String = "",
    val portrait: String = "",
    val doc: Boolean = false,
    val time: String = "",
    val role: String = "",
    val roleId: Long = 0L,
    val roleName: String = "",
    val managerRole: Boolean = false,
    val startDate: String = "",
    val endDate: String = "",
    val soldStartDate: String = "",
    val soldEndDate: String = "",
    val dailyStartDate: String = "",
    val dailyEndDate: String = ""
) {
    fun displayName(): String {
        // Falls back in the order name, userAlias, realname, nickname; if all are blank it returns
        // nickname, which may be empty.
        return name.ifBlank { userAlias.ifBlank { realname.ifBlank { nickname } } }
    }

    fun matches(keyword: String): Boolean {
        val query = keyword.trim()
        if (query.isBlank()) return true
        // Matching works both ways: keyword "Li" matches name "Li Wei", and keyword "Li Wei 138"
        // also matches it. The reverse checks skip an empty name or phone, since every string
        // contains "".
        return displayName().contains(query) ||
            (displayName().isNotEmpty() && query.contains(displayName())) ||
            phone.contains(query) ||
            (phone.isNotEmpty() && query.contains(phone))
    }

    fun hasDateRange(): Boolean {
        return listOf(
            startDate,
            endDate,
            soldStartDate,
            soldEndDate,
            dailyStartDate,
            dailyEndDate
        ).any {
            // Trimming first means "  不限 " still counts as no limit; a range exists only if some
            // field holds other text.
            val value = it.trim()
            value.isNotEmpty() && value != "不限" && value != "不限制"
        }
    }

    fun withAlias(alias: String): ContactItemState {
        val trimmed = alias.trim()
        return copy(
            userAlias = trimmed,
            name = trimmed.ifBlank { realname.ifBlank { nickname } }
        )
    }

    fun showDateLimit(book: ContactBookState, type: String): Boolean {
        // For "合伙人", a manager cannot see limits on a contact whose roleName is "账本创建人", while
        // book role "管理员" always can.
        return if (type == "合伙人") {
            book.bookRole == "管理员" ||
                (book.managerRole && roleName != "账本创建人")
        } else {
            book.bookRole == "管理员" || book.managerRole
        }
    }

    fun showDocTip(book: ContactBookState, type: String): Boolean {
        return !showDateLimit(book, type) && (book.bookRole == "管理员" || book.getDoc)
    }

    fun toRouteMap(): Map<String, Any> {
        return mapOf(
            "userId" to userId,
            "phone" to phone,
            "name" to displayName(),
            "name2" to name2,
            "userAlias" to userAlias,
            "nickname" to nickname,
            "realname" to realname,
            "portrait" to portrait,
            "doc" to doc,
            "time" to time,
            "role" to role,
            "roleId" to roleId,
            "roleName" to roleName,
            "managerRole" to managerRole,
            "startDate" to startDate,
            "endDate" to endDate,
            "soldStartDate" to soldStartDate,
            "soldEndDate" to soldEndDate,
            "dailyStartDate" to dailyStartDate,
            "dailyEndDate" to dailyEndDate
        )
    }

    fun toRecordInfoMap(): Map<String, Any> {
        return mapOf(
            "userId" to userId,
            "role" to role,
            "phone" to phone
        )
    }
}
