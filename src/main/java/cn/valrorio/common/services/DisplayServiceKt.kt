/*
 * Font multipliers indexed by level 0 to 2, and the shared DisplayService.
 */
package cn.valrorio.common.services

val DISPLAY_FONT_SCALE_LEVELS: FloatArray = floatArrayOf(0.85f, 1f, 1.2f)

val displayService: DisplayService = DisplayService.getInstance()
@JvmName("getDisplayServiceCall") fun getDisplayService() = displayService
