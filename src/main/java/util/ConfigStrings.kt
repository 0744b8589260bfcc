/*
 * Puts a dot between prefix and name, so "app" and "stop" give "app.stop".
 */
package util

object ConfigStrings {
    /**
     * Joins a shared prefix and a name into one string, e.g. an action or a preferences name.
     */
    fun combine(prefix: String, name: String): String = "$prefix.$name"
}
