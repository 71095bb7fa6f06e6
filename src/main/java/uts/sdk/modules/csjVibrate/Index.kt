/*
 * Starts native vibration with a fixed argument; the JS entry point calls the same function.
 */
package uts.sdk.modules.csjVibrate

import unnamed.NVibrate

val vibrate = fun() {
    NVibrate.vibrate(10)
}
fun vibrateByJs() {
    vibrate()
}
