package dev.branebex.composeflow.model

/**
 * A connection runs from a Source handle to a Target handle.
 */
enum class HandleType {
    Source,
    Target,
}
