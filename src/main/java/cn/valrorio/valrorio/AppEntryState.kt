/*
 * Private enum with two states, Checking and Ready, usable only inside this file.
 */
package cn.valrorio.valrorio

private enum class AppEntryState {
    Checking,
    Ready
}
