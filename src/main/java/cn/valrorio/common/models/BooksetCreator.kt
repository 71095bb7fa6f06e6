/*
 * Data holder pairing a numeric uid with name, phone and avatar strings.
 */
package cn.valrorio.common.models

data class BooksetCreator(
    var uid: Long = 0L,
    var name: String = "",
    var phone: String = "",
    var avatar: String = ""
)
