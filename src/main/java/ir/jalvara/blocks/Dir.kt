package ir.jalvara.blocks

/** Sort direction. */
enum class Dir { Asc, Desc }
