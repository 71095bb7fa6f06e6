/*
 * Adds a rubber-band offset when a vertical scroll container is dragged past its top or bottom.
 * onPostScroll turns drag that the content could not use at an edge into offset. onPreScroll lets
 * a reverse drag consume that offset before the content scrolls, and both fling callbacks reset it
 * to zero. The offset lives in the shared float state and is kept within plus or minus
 * maxElasticOffsetPx.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Velocity

/**
 * 弹性滚动连接器
 *
 * 滚动到顶部或底部边界后继续拖拽时，按阻力系数累积弹性偏移
 */
class ElasticScrollConnection(
    private val maxElasticOffsetPx: Float,
    private val elasticOffsetPxDelegate: androidx.compose.runtime.MutableFloatState,
    private val scrollState: ScrollState,
) : androidx.compose.ui.input.nestedscroll.NestedScrollConnection {
    override fun onPreScroll(
        available: Offset,
        source: androidx.compose.ui.input.nestedscroll.NestedScrollSource
    ): Offset {
        // Scroll from non-UserInput sources, such as flings, passes through with nothing consumed.
        if (source == androidx.compose.ui.input.nestedscroll.NestedScrollSource.UserInput) {
            if (elasticOffsetPxDelegate.floatValue != 0f) {
                // 已有弹性偏移时，反向拖拽优先消费以抵消偏移
                return if (
                    (elasticOffsetPxDelegate.floatValue > 0f && available.y < 0f) ||
                    (elasticOffsetPxDelegate.floatValue < 0f && available.y > 0f)
                ) {
                    // Consumption is capped at the current offset so it cannot cross zero: with an
                    // offset of 30 and a drag of -50, -30 is consumed, the offset becomes 0 and
                    // -20 is passed on to the content.
                    val consumed = if (elasticOffsetPxDelegate.floatValue > 0f)
                        available.y.coerceAtLeast(-elasticOffsetPxDelegate.floatValue)
                    else
                        available.y.coerceAtMost(-elasticOffsetPxDelegate.floatValue)
                    elasticOffsetPxDelegate.floatValue = (elasticOffsetPxDelegate.floatValue + consumed).coerceIn(
                        -maxElasticOffsetPx,
                        maxElasticOffsetPx
                    )
                    Offset(0f, consumed)
                } else Offset.Zero
            }
        }
        return Offset.Zero
    }

    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: androidx.compose.ui.input.nestedscroll.NestedScrollSource
    ): Offset {
        // The edge test uses the scroll position rather than the offset, so when maxValue is 0,
        // drags in either direction qualify.
        if (source == androidx.compose.ui.input.nestedscroll.NestedScrollSource.UserInput) {
            // 已到顶/到底并继续向不能再滚的方向拖拽时产生弹性偏移
            if (
                (scrollState.value == 0 && available.y > 0) ||
                (scrollState.value == scrollState.maxValue && available.y < 0)
            ) {
                // 产生形变系数阻力
                val delta = available.y * 0.45f
                // With a resistance of 0.45, a 40px leftover drag adds 18px, and the result is
                // clamped to the maximum in either direction.
                elasticOffsetPxDelegate.floatValue = (elasticOffsetPxDelegate.floatValue + delta).coerceIn(
                    -maxElasticOffsetPx,
                    maxElasticOffsetPx
                )
                // All leftover drag is reported as consumed, even when the clamp stopped the
                // offset from growing.
                return Offset(0f, available.y)
            }
        }
        return Offset.Zero
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        // 松手时清除弹性偏移，并消费剩余的纵向速度
        if (elasticOffsetPxDelegate.floatValue != 0f) {
            elasticOffsetPxDelegate.floatValue = 0f
            // Consuming the whole vertical velocity keeps the content from flinging while the
            // offset snaps back.
            return Velocity(0f, available.y)
        }
        return Velocity.Zero
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        // 惯性滑动结束后清除弹性偏移
        elasticOffsetPxDelegate.floatValue = 0f
        return Velocity.Zero
    }
}
