/*
 * Holds a report user's name and portrait URL, both defaulting to empty.
 */
package cn.valrorio.discover.pages.discover.car_maintain.details

data class MaintainUser(
    val name: String = "",
    val portraitUrl: String = "",
)
