/*
 * File-private holder pairing a book id and context with an index and a type.
 */
package cn.valrorio.book.pages.book.contract.contract

private data class ContractRouteState(
    val bookId: Long = 0L,
    val book: ContractBookContext = ContractBookContext(),
    val index: Int = 0,
    val type: String = "",
)
