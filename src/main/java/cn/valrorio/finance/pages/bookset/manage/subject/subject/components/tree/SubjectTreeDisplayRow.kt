/*
 * Pairs a subject tree node with its depth so a nested tree can be listed flat.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.subject.components.tree

data class SubjectTreeDisplayRow(val node: SubjectTreeNode, val level: Int)
