/*
 * Enumerates four sides; declaration order gives ordinals zero through three.
 */
package dev.branebex.composeflow.model

enum class Position {
    Left,
    Top,
    Right,
    Bottom,
}
