/*
 * Describes one introduction line: its key, its text, a bracket-pair flag and the remaining text.
 */
package cn.valrorio.shop.pages.shop.car.details.components.info

data class IntroduceLineView(
    val key: String,
    val lineText: String,
    val hasBracketPair: Boolean,
    val bracketRemainderText: String,
)
