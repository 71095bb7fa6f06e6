/*
 * Data holder pairing a bookset id with a name; defaults are zero and empty.
 */
package cn.valrorio.common.models

data class BooksetLink(
    var bsId: Long = 0L,
    var booksetName: String = ""
)
