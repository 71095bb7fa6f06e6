/*
 * Holds one bill record's display data, and every field defaults to empty or false, so partial
 * data still builds a record.
 */
package cn.valrorio.book.pages.book.car.records

data class BillRecordItem(
    val status: String = "",
    val itemName: String = "",
    val content: List<Any?> = emptyList(),
    val imgList: List<String> = emptyList(),
    val person: String = "",
    val updateTime: String = "",
    val isNew: Boolean = false,
    val sys: Boolean = false
)
