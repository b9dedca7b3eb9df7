/*
 * Three chip styles, given as plain constants with no data.
 */
package ir.jalvara.kit

enum class ChipKind { Glass, Paper, Ink }
