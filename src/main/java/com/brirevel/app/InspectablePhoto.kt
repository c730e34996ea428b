/*
 * Photo record: file path, title and an optional subtitle.
 */
package com.brirevel.app

data class InspectablePhoto(
    val path: String,
    val title: String,
    val subtitle: String = ""
)
