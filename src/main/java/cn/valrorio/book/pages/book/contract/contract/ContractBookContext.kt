/*
 * Bundles a book's id, role, type, two permission flags and owner; the defaults give an empty
 * context with both flags false.
 */
package cn.valrorio.book.pages.book.contract.contract

data class ContractBookContext(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val bookType: String = "",
    val managerRole: Boolean = false,
    val manageContract: Boolean = false,
    val owner: ContractOwnerInfo = ContractOwnerInfo(),
)
