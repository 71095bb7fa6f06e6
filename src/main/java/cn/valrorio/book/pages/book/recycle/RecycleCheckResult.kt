/*
 * Holds a status code, a message and a reset flag, which default to -1, an empty string and false.
 * Its hand-written equals, hashCode and toString cover all three fields.
 */
package cn.valrorio.book.pages.book.recycle

internal data class RecycleCheckResult(
    val status: Int = -1,
    val msg: String = "",
    val reset: Boolean = false,
) {
    override fun toString(): String = "RecycleCheckResult(status=$status, msg=$msg, reset=$reset)"

    override fun hashCode(): Int {
        var hash = Integer.hashCode(status)
        hash = 31 * hash + msg.hashCode()
        // reset is folded in last. Results that differ only in reset compare unequal.
        hash = 31 * hash + reset.hashCode()
        return hash
    }

    override operator fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RecycleCheckResult) return false
        if (status != other.status) return false
        if (msg != other.msg) return false
        if (reset != other.reset) return false
        return true
    }
}
