/*
 * Pairs a group location with an around value, which defaults to 50.
 */
package cn.valrorio.book.pages.book.attendance.group

data class GroupAddressData(
    val location: GroupLocationData = GroupLocationData(),
    val around: Int = 50
)
