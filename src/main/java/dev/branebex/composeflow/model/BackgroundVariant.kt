package dev.branebex.composeflow.model

/**
 * The pattern that the background draws.
 */
enum class BackgroundVariant {
    Dots,
    Lines,
    Cross,
}
