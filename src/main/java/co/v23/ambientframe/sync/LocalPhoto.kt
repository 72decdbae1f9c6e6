/*
 * Holds one photo's identifiers, its local file and an optional caption.
 */
package co.v23.ambientframe.sync

import java.io.File

data class LocalPhoto(val id: String, val albumId: String, val file: File, val caption: String?)
