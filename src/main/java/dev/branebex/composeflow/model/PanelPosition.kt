package dev.branebex.composeflow.model

/**
 * Where a panel is placed
 */
enum class PanelPosition {
    /**
     * Three top slots, then three bottom slots; ordinals follow this declaration order.
     */
    TopLeft,
    TopCenter,
    TopRight,
    BottomLeft,
    BottomCenter,
    BottomRight,
}
