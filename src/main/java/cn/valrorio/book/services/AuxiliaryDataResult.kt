package cn.valrorio.book.services

/**
 * Result of one of BillService's auxiliary requests; data stays null when only success is given.
 */
internal data class AuxiliaryDataResult(
    val success: Boolean,
    val data: Any? = null,
)
