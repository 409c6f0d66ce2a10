/*
 * Exception that carries only a message string and no cause.
 */
package com.meltavel.android

class ImportException(message: String) : Exception(message)
