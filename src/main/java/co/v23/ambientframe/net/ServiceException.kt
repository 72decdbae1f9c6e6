/*
 * IOException subclass that carries a numeric status and a code string alongside its message.
 */
package co.v23.ambientframe.net

import java.io.IOException

class ServiceException(val status: Int, val code: String, message: String) : IOException(message)
