/*
 * Wraps a single user id, which defaults to 0 when not given.
 */
package cn.valrorio.shop.pages.shop.car.details.components.agency

data class AgencyFromPerson(
    val userId: Long = 0,
)
