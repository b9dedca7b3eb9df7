/*
 * Supplies two composable item bodies for the history screen's lazy list: a muted note about
 * privacy and a placeholder card for when no conversation is saved. Each is stored as a
 * LazyItemScope extension lambda, so a caller can pass it straight to a list item slot. Their text
 * comes from Copy and their styling from HColor, HRadius and hText.
 */
package ir.jalvara.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.jalvara.core.Copy
import ir.jalvara.core.HColor
import ir.jalvara.core.HIcon
import ir.jalvara.core.HRadius
import ir.jalvara.core.hText
import ir.jalvara.core.paper

/**
 * Both members are internal, so only code in this module can reach them.
 */
object HistoryNotes {
  /** Note that conversations are kept only on this device. */
  internal val privacyNote: @Composable LazyItemScope.() -> Unit = {
    BasicText(
      text = Copy.historyNote,
      modifier = Modifier.padding(
      horizontal = 4.dp),
      style = hText(
      size = 14.sp,
      color = HColor.muted),
    )
  }

  /** Placeholder card shown while no conversation is saved. */
  internal val emptyHistory: @Composable LazyItemScope.() -> Unit = {
    Row(modifier = Modifier.fillMaxWidth().paper(
      RoundedCornerShape(HRadius.inner)).padding(16.dp), horizontalArrangement =
      Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
      HIcon(name = "clock", tint = HColor.faint)
      // The weight of 1f gives this text all the width left after the icon and the 12.dp gap, so
      // long copy wraps inside the card instead of running past it.
      BasicText(text =
          Copy.historyEmpty,
          modifier = Modifier.weight(1f), style = hText(size = 16.sp,
          color = HColor.ink))
    }
  }
}
