/*
 * Represents one answer to an estimate question, built either from a chosen answer id or from free
 * text. The text constructor and setAnswerText keep answer and answerText equal, while the id
 * constructor leaves both null.
 */
package com.lorrenix.proapp.entities;

import java.io.Serializable;

public class EstimateAnswer implements Serializable {

    private int questionId;
    /**
     * Boxed, so a text answer can carry a null id.
     */
    private Integer answerId;
    private String questionText;
    private String answer;
    private String chosenAnswer;
    private String answerText;

    public EstimateAnswer(int questionId, Integer answerId) {
        this.questionId = questionId;
        this.answerId = answerId;
    }

    public EstimateAnswer(int questionId, String answerText) {
        this.questionId = questionId;
        this.answerText = answerText;
        this.answer = answerText;
    }


    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public Integer getAnswerId() {
        return answerId;
    }

    public void setAnswerId(Integer answerId) {
        this.answerId = answerId;
    }

    public String getQuestionText() {
        return questionText;
    }

    public String getChosenAnswer() {
        return chosenAnswer;
    }

    public void setChosenAnswer(String chosenAnswer) {
        this.chosenAnswer = chosenAnswer;
    }

    public String getAnswerText() {
        return answerText;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
        // Mirrors the text into answer so both fields stay equal, as in the text constructor.
        this.answer = answerText;
    }
}
