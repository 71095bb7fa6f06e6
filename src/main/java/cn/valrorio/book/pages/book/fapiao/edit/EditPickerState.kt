/*
 * Describes the edit page's option picker; by default it is hidden, of type MakeType, with no
 * options.
 */
package cn.valrorio.book.pages.book.fapiao.edit

internal data class EditPickerState(
    val visible: Boolean = false,
    val type: EditPickerType = EditPickerType.MakeType,
    val title: String = "",
    val options: List<FapiaoPickerOption> = emptyList()
)
