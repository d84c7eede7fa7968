/*
 * Empty marker interface that declares no members, serving as a type tag.
 */
package com.daltalin.text.span

public interface ListFormat
