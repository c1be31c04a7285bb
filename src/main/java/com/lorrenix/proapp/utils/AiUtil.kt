/*
 * Reduces free text to a plain decimal number string.
 */
package com.lorrenix.proapp.utils

import kotlin.text.Regex

object AiUtil {
    fun filterNumbers(input: String): String {
        var filteredNumber =  input.replace(Regex("[^0-9.]"), "")
        val splittedNumberString = filteredNumber.split('.')
        // "$007.50" gives "7.50". Text after a second dot is dropped, so "1.2.3" gives "1.2".
        val leftPart = splittedNumberString[0].trimStart('0')
        val rightPart = if(splittedNumberString.size > 1) splittedNumberString[1] else ""
        return if(rightPart.isNotEmpty()) "$leftPart.$rightPart" else leftPart
    }
}
