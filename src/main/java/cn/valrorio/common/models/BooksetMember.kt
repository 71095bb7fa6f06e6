/*
 * Data holder of three ids, profile strings, a role with its id and two flags; defaults are zero,
 * empty or false.
 */
package cn.valrorio.common.models

data class BooksetMember(
    var id: Long = 0L,
    var bsId: Long = 0L,
    var uid: Long = 0L,
    var name: String = "",
    var alias: String = "",
    var phone: String = "",
    var avatar: String = "",
    var role: String = "",
    var roleId: Long = 0L,
    var uptAuth: Boolean = false,
    var master: Boolean = false
)
