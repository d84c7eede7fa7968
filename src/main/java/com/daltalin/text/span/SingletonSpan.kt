package com.daltalin.text.span

/**
 * Marks a span kind of which a text holds at most one: setting another replaces it.
 */
interface SingletonSpan
