/*
 * Three scenes a VIN lookup can start from; VinClipboardContext holds one.
 */
package cn.valrorio.common.services

enum class VinHomeScene {
    Book,
    Shop,
    Other,
}
