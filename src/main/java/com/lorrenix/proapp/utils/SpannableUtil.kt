package com.lorrenix.proapp.utils

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan

class SpannableUtil
{
    companion object{
        /**
         *
         * @return both the [start] and [end]. If an optional value [middle] is provided,
         * this method will put it between [start] and [end], followed by a blank line.
         * The [middle] will be styled with [Typeface.BOLD]
         */
        fun getCompleteDialogMessage(
            start : String,
            middle : String?,
            end : String
        ): Spannable {
            val spannableString = SpannableStringBuilder(start)
            if (middle != null) {
                val boldSpan = StyleSpan(Typeface.BOLD)
                // The span starts where middle begins, so only middle is bold and start stays
                // plain.
                val spanStart = spannableString.length
                spannableString.append(middle)
                spannableString.setSpan(
                    boldSpan,
                    spanStart,
                    spannableString.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                // This is appended after setSpan. With SPAN_INCLUSIVE_EXCLUSIVE, text added at the
                // span end is not bolded.
                spannableString.append("\n" + "\n")
            }

            spannableString.append(end)

            // valueOf wraps the builder's text and spans in a SpannableString.
            return SpannableString.valueOf(spannableString)
        }

    }
}
