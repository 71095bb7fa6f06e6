/*
 * Mutable holder of a bookId, which stays 0 until assigned.
 */
package cn.valrorio.common.models

data class BillContactInfoBookState (
        var bookId:Long = 0L
)
