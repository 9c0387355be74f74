/*
 * Names three membership tiers, declared in the order None, Legacy, Elite.
 */
package com.pelnerix.footpath.models

enum class EliteTier {
    None,
    Legacy,
    Elite
}
