/*
 * Empty marker type that appearance and metric spans both extend.
 */
package com.daltalin.text.span

public interface StyleSpan
