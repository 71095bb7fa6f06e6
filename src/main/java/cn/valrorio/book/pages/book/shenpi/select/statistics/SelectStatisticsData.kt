/*
 * Holds a count and amount as strings, taken from text or numbers.
 */
package cn.valrorio.book.pages.book.shenpi.select.statistics

data class SelectStatisticsData(
    val count:String="0",
    val amount:String="0"
){
    /**
     * A null number becomes an empty string, not the "0" default.
     */
    constructor(count:Number?,amount:Number?):this(count?.toString()?:"",amount?.toString()?:"")
}
