/*
 * Pairs a site string with a StepStatus as one value, equal only when both fields match.
 */
package ir.jalvara.chat

import ir.jalvara.core.StepStatus

data class SitePill(val site: String, val status: StepStatus)
