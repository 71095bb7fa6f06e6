package cn.valrorio.book.pages.book.car.detection.compare.details

/**
 * 检测对比详情 - 评定对比模块（子模块）
 */
data class DetailsCompareEntry(
    val person: DetailsComparePerson = DetailsComparePerson(),
    val date: String = "",
    val name: String = "",
    val content: String = "",
    val status: String = "",
    val result: List<Boolean> = listOf(false, false, false),  //result 起止" [ false,false,false]", [0] 评定结果 ;[1]是否申诉;[2]系统判决
    val remarks: String = "",
    val imgList: List<String> = emptyList(),
    val videoUrl: String = ""
)
