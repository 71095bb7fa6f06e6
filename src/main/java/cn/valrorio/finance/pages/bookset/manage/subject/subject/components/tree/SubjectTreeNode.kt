/*
 * Holds one subject record with its nested children. The tree screen matches a node's parent
 * against other nodes' code to find ancestors, and rebuilds these nodes from route maps.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree

data class SubjectTreeNode(
    val id: Long = 0,
    val bsId: Long = 0,
    val code: String = "",
    val key: String = "",
    val name: String = "",
    val orien: Int = 0,
    val parent: String = "",
    val status: Boolean = true,
    val type: Int = 0,
    val isAc: Boolean = false,
    val isCst: Boolean = false,
    val acIds: List<Long> = emptyList(),
    val acIgnore: List<Long> = emptyList(),

    val children: List<SubjectTreeNode> = emptyList()
)
