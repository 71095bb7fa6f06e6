/*
 * Groups the book, bill and fapiao edit data with a driving-license loading flag, visible only
 * inside this file.
 */
package cn.valrorio.book.pages.book.fapiao.edit

private data class InitialEditState(
    val book: EditBookInfo,
    val bill: EditBillInfo,
    val fapiao: EditFapiaoData,
    val shouldLoadDrivingLicense: Boolean
)
