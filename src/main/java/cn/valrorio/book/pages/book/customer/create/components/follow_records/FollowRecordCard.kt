/*
 * Holds one follow record: key, type, details, alarm date, the following person's name and
 * portrait, follow time and an image list. Every field defaults, with images starting as an empty
 * list.
 */
package cn.valrorio.book.pages.book.customer.create.components.follow_records

data class FollowRecordCard(
    val key: String = "",
    val type: String = "",
    val details: String = "",
    val alarmDate: String = "",
    val followPersonName: String = "",
    val followPersonPortrait: String = "",
    val followTime: String = "",
    val images: List<String> = emptyList()
)
