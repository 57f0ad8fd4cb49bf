/*
 * Exception type with no message, named in @Throws declarations for session calls.
 */
package app.session

class ApiException : Exception()
