/*
 * Seven error categories as a plain enum, with no payload and no custom serial names.
 */
package ir.jalvara.core

enum class ErrorKind { Network, Rate, Busy, Server, Broken, Cap, Down }
