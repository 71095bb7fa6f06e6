/*
 * Holds a contact's name, user id, portrait and phone, with empty defaults.
 */
package cn.valrorio.book.pages.book.car.alarm

data class AlarmMember(
    val name: String = "",
    val userId: Long = 0L,
    val portrait: String = "",
    val phone: String = "",
)
