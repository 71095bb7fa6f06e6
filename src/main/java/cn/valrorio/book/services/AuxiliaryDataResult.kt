package cn.valrorio.book.services

/**
 * Visible only in this file; data stays null when only success is given.
 */
private data class AuxiliaryDataResult(
    val success: Boolean,
    val data: Any? = null,
)
