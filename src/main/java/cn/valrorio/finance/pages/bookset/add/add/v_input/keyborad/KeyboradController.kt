/*
 * Holds swappable show and hide callbacks, both starting as no-ops.
 */
package cn.valrorio.finance.pages.bookset.add.add.v_input.keyborad

class KeyboradController {
    var show: (type: String) -> Unit = { }
    var hide: () -> Unit = { }
}
