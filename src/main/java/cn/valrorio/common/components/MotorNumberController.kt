/*
 * Holds replaceable open and close callbacks that do nothing until assigned; open takes a String.
 */
package cn.valrorio.common.components

class MotorNumberController {
    var open: (String) -> Unit = {}
    var close: () -> Unit = {}
}
