/*
 * Maps each static error page kind to its bundled HTML asset filename.
 */
package ru.aldavio.enumeration

enum class StaticPageType {
    ERROR_HTTP,
    ERROR_NETWORK;

    val assetFilename: String get() = when (this) {
        ERROR_HTTP -> "error-http.html"
        ERROR_NETWORK -> "error-network.html"
    }
}
