/*
 * Sealed base of edge changes; each names the edge it targets by id.
 */
package dev.branebex.composeflow.model

sealed interface EdgeChange {
    val id: String
}
