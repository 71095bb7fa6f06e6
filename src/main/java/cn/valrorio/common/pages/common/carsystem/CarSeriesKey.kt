/*
 * Adapts an (index, item) key function to a lookup that takes only the index.
 */
package cn.valrorio.common.pages.common.carsystem

 class CarSeriesKey(private val key:(Int, Any)->Any,private val items:List<Any>): (Int)->Any{
    operator override fun invoke(p1:Int):Any = key(p1, items[p1])
}
