package cn.valrorio.common.models

/**
 * 台账路由导航参数模型
 */
data class BooksetNavigateParams(
    val id: Int = 0,
    val keyword: String = "",
    val files: List<Any> = emptyList(),
    val pdfTitle: String = "", // pdf 标题
    val event: String = "",
    val mode: String = "",
    val bsId: Int = 0,
    val isSave: Boolean = false,
    val date: String = "",
    val info: Map<String, Any>? = null,
    val bookset: Map<String, Any>? = null
)
