package de.cydenor.etmoverification.api.error

/**
 * Base class for error classes.
 */
abstract class MoticsVerficationException : Exception()
