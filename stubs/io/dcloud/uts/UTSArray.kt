// Stand-in for the uni-app UTS runtime's array (a JS array on the Kotlin side) and its builder.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>()

fun <E> utsArrayOf(vararg elements: E): UTSArray<E> = UTSArray<E>().apply { addAll(elements) }
