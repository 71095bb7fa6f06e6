/*
 * Tags requests so that a caller can tell whether a newer one has been issued since.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_list

/**
 * 出入库列表请求版本门禁。
 *
 * 每次 next() 生成新的版本号，只有最近一次生成的版本号被视为当前请求。
 */
internal class ChuruRequestGate {
    /**
     * Starts at 0, so the first call to next() returns 1.
     */
    private var version: Long = 0L

    fun next(): Long {
        version += 1L
        return version
    }

    fun isCurrent(requestVersion: Long): Boolean = version == requestVersion
}
