/*
 * Holds one alarm's settings as an immutable value, with every field defaulting to zero, false or
 * empty so it can be built without arguments.
 */
package cn.valrorio.book.pages.book.car.alarm

/**
 * As a data class, equality, hashing and copy() use all eight constructor properties.
 */
data class AlarmData(
    val id: Long = 0L,
    val status: Boolean = false,
    val billId: Long = 0L,
    val timer: String = "",
    val period: Int = 0,
    val members: List<AlarmMember> = emptyList(),
    val content: String = "",
    val imgList: List<String> = emptyList()
)
