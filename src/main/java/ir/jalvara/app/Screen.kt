/*
 * Defines three enum constants naming screens, with ordinals 0 to 2.
 */
package ir.jalvara.app

enum class Screen { Home, Chat, History }
