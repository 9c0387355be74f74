/*
 * Holds an attribution's display text together with the URI it links to.
 */
package com.pelnerix.footpath.map

import java.net.URI

data class MapAttribution(val text: String, val url: URI)
