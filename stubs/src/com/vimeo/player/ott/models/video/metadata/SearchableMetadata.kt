/*
 * Stand-in for the player SDK's searchable metadata (a cast or crew member, a tag), which no registry
 * serves: only the members the app calls.
 */
package com.vimeo.player.ott.models.video.metadata

data class SearchableMetadata(val name: String = "", val type: String = "")
