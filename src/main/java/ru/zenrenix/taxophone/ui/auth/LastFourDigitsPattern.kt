/*
 * Builds a new regex on each call that matches four digits ending the text after whitespace.
 */
package ru.zenrenix.taxophone.ui.auth

object LastFourDigitsPattern : () -> Regex {
    override fun invoke(): Regex = Regex("(?<=\\s)\\d{4}$")
}
