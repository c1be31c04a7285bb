package com.lorrenix.proapp.entities;

import java.io.Serializable;

/**
 * A question the subscriber answered when reporting the problem.
 */
public class TaxonomyAnswer implements Serializable {

    private String questionText;
    private String answerText;

    public TaxonomyAnswer() {
    }

    public String getQuestionText() {
        return questionText;
    }

    public String getAnswerText() {
        return answerText;
    }
}
