/*
 * Holds an internal start and end pair of integers.
 */
package com.pelnerix.footpath.ui

class Span(startSection: Int, internal val start: Int, endSection: Int, internal val end: Int)
