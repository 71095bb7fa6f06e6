/*
 * Holds replaceable open and close callbacks that do nothing until assigned.
 */
package cn.valrorio.common.components

class ColorPickerController {
    var open: (options: ColorPickerOpenOptions) -> Unit = {}
    var close: () -> Unit = {}
}
