/*
 * Kinds of taxonomy question input, keyed by raw type strings. getTypeByRawValue returns the
 * constant whose string matches exactly. "TextField", an empty value or null all fall to UNKNOWN.
 */
package com.lorrenix.proapp.entities;

import android.text.TextUtils;

public enum TaxonomyQuestionType {
    TEXT_FIELD("textfield"),
    TEXT_AREA("textarea"),
    UPLOAD("upload"),
    AUTOMATED("automated"),
    SELECT("select"),
    UNKNOWN("");

    public final String rawValue;

    TaxonomyQuestionType(String rawValue) {
        this.rawValue = rawValue;
    }

    public static TaxonomyQuestionType getTypeByRawValue(String rawValue) {
        if (!TextUtils.isEmpty(rawValue)) {
            for (TaxonomyQuestionType type : values()) {
                if (type.rawValue.equals(rawValue)) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }
}
