package com.lorrenix.proapp.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An answer option of a SELECT question. The backend sends options flat; EstimateQnResponse links
 * the questions that follow an option into childQuestions.
 */
public class EstimateQuestionOption implements Serializable {

    private int id;
    private int questionId;
    private String label;
    private int order;
    private boolean uploadPhotos;
    private TaxonomyQuestionType additionalInputType;
    private String additionalInputPlaceholder;
    /**
     * Filled client-side. Not transient, so the tree survives Java serialization.
     */
    private List<EstimateQuestion> childQuestions;

    public EstimateQuestionOption() {
    }

    public EstimateQuestionOption(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public void addChildQuestion(EstimateQuestion question) {
        if (childQuestions == null) {
            childQuestions = new ArrayList<>();
        }
        childQuestions.add(question);
    }

    /**
     * The spinner and the answer summary show this text.
     */
    @Override
    public String toString() {
        return label;
    }

    /**
     * Two options with the same id are equal, as for EstimateQuestion.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof EstimateQuestionOption) {
            return ((EstimateQuestionOption) obj).id == id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public int getId() {
        return id;
    }

    public int getQuestionId() {
        return questionId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getOrder() {
        return order;
    }

    public boolean isUploadPhotos() {
        return uploadPhotos;
    }

    public TaxonomyQuestionType getAdditionalInputType() {
        return additionalInputType;
    }

    public String getAdditionalInputPlaceholder() {
        return additionalInputPlaceholder;
    }

    public List<EstimateQuestion> getChildQuestions() {
        return childQuestions;
    }
}
