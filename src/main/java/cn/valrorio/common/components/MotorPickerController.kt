/*
 * Holds replaceable open and close callbacks that do nothing until assigned; open takes a list of
 * Ints.
 */
package cn.valrorio.common.components

class MotorPickerController {
    var open: (List<Int>) -> Unit = {}
    var close: () -> Unit = {}
}
