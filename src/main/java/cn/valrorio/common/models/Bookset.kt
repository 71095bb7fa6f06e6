/*
 * Mutable data class holding a bookset's settings, its nested account, corp and creator records,
 * linked books and member list; every property has a default.
 */
package cn.valrorio.common.models

/**
 * All properties are vars, so equals and hashCode change after edits; don't mutate instances used
 * as map keys or set entries.
 */
data class Bookset(
    var uid: Long = 0,
    var bsId: Long = 0,
    var name: String = "",
    var sname: String = "",
    var date: String = "",
    var rule: Int = 0,
    var type: Int = 0,
    var uptAuth: Boolean = false,
    var isAppr: Boolean = false,
    var useCar: Boolean = false,
    var bookIds: List<Long> = emptyList(),
    var role: String = "",
    var roleId: Long = 0,
    var pwd: String = "",
    var encLevel: Int = 0,
    var encoder: List<Long> = emptyList(),
    var account: BooksetAccount = BooksetAccount(),
    var corp: BooksetCorp = BooksetCorp(),
    var books: List<BookLink> = emptyList(),
    var members: Int = 0,
    var memberList: List<BooksetMember> = emptyList(),
    var creator: BooksetCreator = BooksetCreator(),
)
