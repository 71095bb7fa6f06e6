/*
 * Gives every series entry the content type "series", and throws if an entry is not a CarSeries.
 */
package cn.valrorio.common.pages.common.carsystem

import cn.valrorio.common.services.CarSeries

 class CarSeriesContentType(private val items:List<Any>): (Int)->String{
    operator override fun invoke(p1:Int):String = run{ val it = items[p1] as CarSeries
            "series" }
}
