/*
 * Content-type function that returns null for every item given.
 */
package cn.valrorio.common.pages.common.location

private object NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
