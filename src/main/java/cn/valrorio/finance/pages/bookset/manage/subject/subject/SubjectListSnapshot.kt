/*
 * Immutable pair of subject tree node lists, one flat and one grouped by an Int key; both default
 * to empty.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.subject

import cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree.SubjectTreeNode

internal data class SubjectListSnapshot(
    val flat: List<SubjectTreeNode> = emptyList(),
    val grouped: Map<Int, List<SubjectTreeNode>> = emptyMap(),
)
