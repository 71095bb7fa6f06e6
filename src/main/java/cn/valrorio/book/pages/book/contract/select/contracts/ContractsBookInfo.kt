/*
 * Groups a book id, role string, contract-management flag and owner details, all defaulted.
 */
package cn.valrorio.book.pages.book.contract.select.contracts

data class ContractsBookInfo(
    val bookId: Long = 0,
    val bookRole: String = "",
    val manageContract: Boolean = false,
    val owner: ContractsBookOwner = ContractsBookOwner()
)
