/*
 * Rating dialog choices, each with the string saved in shared preferences.
 */
package jp.melledex.MelledexApp.common.utils

enum class EDialogSelection(val string: String) {
    GOOD("good"),
    NOT_GOOD("not good"),
    LATER("later")
}
