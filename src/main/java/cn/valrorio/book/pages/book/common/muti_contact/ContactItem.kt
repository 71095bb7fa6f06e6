/*
 * Holds one immutable contact row, with a default for every field.
 */
package cn.valrorio.book.pages.book.common.muti_contact

/**
 * As a data class, equality covers every field, including selected, so remember(item) in
 * contactItems builds a new toggle lambda whenever any field changes.
 */
internal data class ContactItem(
    val contactKey: String = "",
    val userId: Long = 0,
    val name: String = "",
    val isBookBoard: Boolean = false,
    val portrait: String = "",
    val role: String = "",
    val noMember: Boolean = false,
    val remarks: String = "", // 备注
    val overview: Boolean = false,
    val unverifiedRealname: Boolean = false,
    val selected: Boolean = false,
)
