/*
 * Models one report detail entry: the two name methods split name by a rule the type selects, and
 * toPayload copies every field into a map keyed by property name.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

/**
 * 细项：mainName 为主部分（"-" 前；"启动路试" 类型下为含"："在内的前部分），
 * subName 为子部分（"-" 后；"启动路试" 类型下为"："后的部分）
 */
internal data class ReportSubItem(
    val id: Long = 0L,
    val name: String = "",
    val status: String = "",
    val imgList: List<String> = emptyList(),
    val remarks: String = "",
    val videoUrl: String = "",
    val date: String = ""
) {
    fun mainName(type: String): String {
        if (type == "启动路试") {
            val index = name.indexOf("：")
            // For 'A：B' this returns 'A：'; without '：' the hyphen split below applies.
            if (index >= 0) return name.substring(0, index + 1)
        }
        return name.substringBefore("-")
    }

    fun subName(type: String): String {
        if (type == "启动路试") {
            val index = name.indexOf("：")
            // Returns the text after '：'; no '：' or a trailing '：' returns the whole name.
            if (index >= 0 && index + 1 < name.length) return name.substring(index + 1)
            return name
        }
        // Empty with no '-'; 'a-b-c' gives 'b-c'.
        return name.substringAfter("-", "")
    }

    fun toPayload(): Map<String, Any> = mapOf(
        "id" to id,
        "name" to name,
        "status" to status,
        "imgList" to imgList,
        "remarks" to remarks,
        "videoUrl" to videoUrl,
        "date" to date
    )
}
