/*
 * Tells the car location selector apart from the license attribution selector.
 */
package cn.valrorio.book.pages.book.car.create.components

internal enum class LocationSelectorType {
    CarLocation, LicenseAttribution
}
