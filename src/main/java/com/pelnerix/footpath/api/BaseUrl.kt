package com.pelnerix.footpath.api

/**
 * The address every HTTP client of the app is built with. The system property
 * "footpath.baseUrl" (for example "http://127.0.0.1:8080/"), when set, points all the backend
 * hosts at that one address; otherwise each client keeps its own default host.
 */
fun baseUrl(defaultUrl: String): String = System.getProperty("footpath.baseUrl") ?: defaultUrl
