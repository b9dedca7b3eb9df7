package ir.jalvara.blocks

/** Sort direction. */
internal enum class Dir { Asc, Desc }
