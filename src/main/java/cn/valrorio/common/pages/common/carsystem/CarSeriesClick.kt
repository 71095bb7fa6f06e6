/*
 * Wraps a series callback and its series into a no-argument click handler.
 */
package cn.valrorio.common.pages.common.carsystem

import cn.valrorio.common.services.CarSeries

 internal class CarSeriesClick(private val onSeriesClick:(CarSeries)->Unit,private val series:CarSeries): ()->Unit{
    operator override fun invoke():Unit = run{ onSeriesClick(series) }
}
