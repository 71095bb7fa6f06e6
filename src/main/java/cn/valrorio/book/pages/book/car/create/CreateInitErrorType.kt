/*
 * Enumerates two error kinds, Parameter and Network, for telling failures apart.
 */
package cn.valrorio.book.pages.book.car.create

internal enum class CreateInitErrorType {
    Parameter,
    Network
}
