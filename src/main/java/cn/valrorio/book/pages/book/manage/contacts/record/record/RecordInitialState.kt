/*
 * Bundles starting values: book id, modifyDoc and valid flags, info and document data.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.record

internal data class RecordInitialState(
    val bookId: Long,
    val modifyDoc: Boolean,
    val info: RecordInfoData,
    val doc: RecordDocData,
    val valid: Boolean
)
