/*
 * Groups a URL, an event string, two size pairs and a whole-image flag into one mutable data
 * class.
 */
package cn.valrorio.common.models

/**
 * Every parameter has a default, so a no-argument instance is valid.
 */
data class CropperParams(var url: String = "",
                         var event: String = "",
                         var width: Int = 0,
                         var height: Int = 0,
                         var imgW: Int = 0,
                         var imgH: Int = 0,
                         var showWholeImage: Boolean = false)
