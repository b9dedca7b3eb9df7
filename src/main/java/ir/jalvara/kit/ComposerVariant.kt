/*
 * Two composer layouts, given as plain constants with no data.
 */
package ir.jalvara.kit

enum class ComposerVariant { Hero, Dock }
