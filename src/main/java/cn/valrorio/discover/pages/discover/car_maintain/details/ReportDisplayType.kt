/*
 * Enumerates the two report display types, Image and Link.
 */
package cn.valrorio.discover.pages.discover.car_maintain.details

enum class ReportDisplayType {
    Image,
    Link,
}
