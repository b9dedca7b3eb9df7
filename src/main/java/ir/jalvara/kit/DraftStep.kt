/*
 * Read-only holder whose id and text may each be null. It has no logic.
 */
package ir.jalvara.kit

class DraftStep(val lastId: Int?, val text: String?)
