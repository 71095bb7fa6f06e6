/*
 * Holds a person's user id, name and portrait string, defaulting to zero and empty strings.
 */
package cn.valrorio.book.pages.book.daily.create.components

data class DailyCreateRecordPersonInfo(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = ""
)
