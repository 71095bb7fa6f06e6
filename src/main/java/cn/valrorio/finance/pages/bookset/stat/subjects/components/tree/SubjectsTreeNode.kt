/*
 * A recursive subject tree node; toRouteMap pairs its code and label with a start and end date as
 * route parameters.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects.components.tree

/**
 * 科目树节点
 */
data class SubjectsTreeNode(
    val id: Any? = "",
    val code: String = "", val label: String = "",
    val children: List<SubjectsTreeNode> = emptyList()
) {
    fun toRouteMap(sdate: String, edate: String): Map<String, Any> {
        return mapOf("code" to code, "subject" to label, "sdate" to sdate, "edate" to edate)
    }
}
