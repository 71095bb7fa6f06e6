/*
 * Declares three plain enum constants with no properties or behavior attached.
 */
package cn.valrorio.common.components

enum class SmoothPagedListSkeletonType {
    VEHICLE,
    DAILY,
    INVESTMENT,
}
