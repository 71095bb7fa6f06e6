/*
 * Issues increasing versions through next(), and isCurrent is true only for the latest one issued.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

internal class ShenpiRequestGate {
    private var version = 0L

    fun next(): Long {
        version += 1L
        return version
    }

    fun isCurrent(requestVersion: Long): Boolean = version == requestVersion
}
