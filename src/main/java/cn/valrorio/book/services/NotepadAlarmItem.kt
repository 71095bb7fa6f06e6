/*
 * Holds one notepad entry with its optional alarm fields, and flattens it into a string-keyed map
 * that also carries a derived alarm flag.
 */
package cn.valrorio.book.services

data class NotepadAlarmItem(
    val id: Long = 0,
    val name: String = "",
    val content: String = "",
    val imgList: List<String> = listOf(),
    val date: String = "",
    val alarmDate: String = "",
    val period: Int = 0
){
    /**
     * The isAlarm entry is not stored in the class: a blank alarmDate gives false, and any
     * non-blank text gives true.
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "id" to this.id,
        "name" to this.name,
        "content" to this.content,
        "imgList" to this.imgList,
        "date" to this.date,
        "alarmDate" to this.alarmDate,
        "period" to this.period,
        "isAlarm" to this.alarmDate.isNotBlank()
    )
}
