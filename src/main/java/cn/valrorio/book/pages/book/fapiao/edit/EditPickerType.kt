/*
 * Lists the three kinds of picker an EditPickerState can show.
 */
package cn.valrorio.book.pages.book.fapiao.edit

internal enum class EditPickerType {
    MakeType,
    InvoiceType,
    RaxRate
}
