/*
 * Message-only exceptions; request failures and server error messages arrive as NetworkException.
 */
package com.dorrerix.network

class NetworkException(message: String) : Exception(message)

class ParseDataException(message: String) : Exception(message)
