/*
 * Pairs image content, held as a string, with its file name.
 */
package com.lorrenix.proapp.entities.requests

data class UploadDispatchMedia(
    val image: String,
    val imageFileName: String
)
