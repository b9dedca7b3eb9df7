package ir.jalvara.kit

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy

/**
 * Scrolls [scroll] by [delta]: animated normally, instantly when [reduce] (reduced motion).
 */
internal suspend fun homeScroll(reduce: Boolean, scroll: ScrollState, delta: Float) {
    // Both calls suspend until done, and [delta] is in pixels.
    if (reduce) scroll.scrollBy(delta) else scroll.animateScrollBy(delta)
}
