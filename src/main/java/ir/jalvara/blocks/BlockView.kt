package ir.jalvara.blocks

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ir.jalvara.core.Block
import ir.jalvara.core.CardsBlock
import ir.jalvara.core.ChartBlock
import ir.jalvara.core.ListBlock
import ir.jalvara.core.StatsBlock
import ir.jalvara.core.TableBlock

/**
 * Renders a block with the view for its kind. Empty blocks render nothing.
 */
@Composable
fun BlockView(block: Block, modifier: Modifier = Modifier) {
    // A chart needs both x values and at least one series; the other kinds only need a non-empty
    // list.
    when (block) {
        is TableBlock -> if (block.rows.isNotEmpty()) TableView(block, modifier)
        is CardsBlock -> if (block.items.isNotEmpty()) CardsView(block, modifier)
        is ChartBlock -> if (block.x.isNotEmpty() && block.series.isNotEmpty()) ChartView(block, modifier)
        is StatsBlock -> if (block.items.isNotEmpty()) StatsView(block, modifier)
        is ListBlock -> if (block.items.isNotEmpty()) ListView(block, modifier)
        // Other block kinds have no view here.
        else -> Unit
    }
}
