/*
 * Declares a package-private class with no members of its own, so its instances hold no state.
 */
package com.pelnerix.footpath;

class EmptyHolder {
}
