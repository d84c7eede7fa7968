/*
 * Lists the two writing directions: left-to-right and right-to-left.
 */
package com.daltalin.text.span

enum class TextDirection {
    DIRECTION_LEFT_TO_RIGHT, DIRECTION_RIGHT_TO_LEFT
}
