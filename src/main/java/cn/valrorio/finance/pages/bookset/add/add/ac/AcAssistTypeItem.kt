/*
 * Immutable value record holding a type id and name plus three account fields.
 */
package cn.valrorio.finance.pages.bookset.add.add.ac

internal data class AcAssistTypeItem(
    val id: Long = 0L,
    val typeName: String = "",
    val acId: String = "",
    val acNum: String = "",
    val acName: String = ""
)
