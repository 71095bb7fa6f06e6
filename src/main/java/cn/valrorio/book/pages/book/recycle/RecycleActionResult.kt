/*
 * Holds a status code and a message. Its hand-written equals, hashCode and toString compare, hash
 * and print both fields.
 */
package cn.valrorio.book.pages.book.recycle

internal data class RecycleActionResult(
    val status: Int = -1,
    val msg: String = "",
) {
    override fun toString(): String = "RecycleActionResult(status=$status, msg=$msg)"

    override fun hashCode(): Int {
        var hash = Integer.hashCode(status)
        // This combines the fields with a multiplier of 31. Results with equal status and msg
        // always hash alike, which matches equals.
        hash = 31 * hash + msg.hashCode()
        return hash
    }

    override operator fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RecycleActionResult) return false
        if (status != other.status) return false
        if (msg != other.msg) return false
        return true
    }
}
