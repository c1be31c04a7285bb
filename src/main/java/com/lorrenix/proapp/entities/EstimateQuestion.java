/*
 * Describes one question of an estimate form: its label, input type, required flag, order,
 * optional parent answer and list of answer options. Identity rests on the id alone, so equal ids
 * make equal questions in sets and maps. Options can be looked up by id or appended, and two
 * checks report whether the free-text format is phone or currency.
 */
package com.lorrenix.proapp.entities;

import com.lorrenix.proapp.utils.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EstimateQuestion implements Serializable {
    /**
     * These are compared with textInputFormat by isPhoneType and isCurrencyType. The match is
     * exact and case-sensitive.
     */
    public static final String INPUT_FORMAT_PHONE = "phone";
    public static final String INPUT_FORMAT_CURRENCY = "currency";

    private int id;

    private String label;

    private String placeholder;

    private boolean required;

    private int order;

    private TaxonomyQuestionType inputType;

    private String specialQuestionType;

    /**
     * This field has a getter but no setter in this class.
     */
    private boolean isDynamicQuestion;

    private List<EstimateQuestionOption> answers;

    private String textInputFormat;

    /**
     * This is an Integer, so it can be null.
     */
    private Integer parentAnswerId;

    /**
     * Two questions are equal when their ids match, whatever their label, options or other fields
     * hold. For any object that is not an EstimateQuestion, this falls back to Object.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof EstimateQuestion) {
            return ((EstimateQuestion) obj).id == id;
        } else {
            return super.equals(obj);
        }
    }

    /**
     * Returning id keeps hashCode consistent with the id-only equals.
     */
    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Does a linear scan and returns the first option whose id matches. It returns null when
     * Util.isListEmpty(answers) holds or nothing matches. For example, options with ids 5 and 7
     * give the option with id 7 for optionId 7, and null for 9.
     */
    public EstimateQuestionOption getOptionById(int optionId) {
        if (Util.isListEmpty(answers)) {
            return null;
        }

        for (EstimateQuestionOption option : answers) {
            if (option.getId() == optionId) {
                return option;
            }
        }

        return null;
    }

    /**
     * When Util.isListEmpty(answers) holds, answers is replaced by a new ArrayList first. A list
     * that was passed to setAnswers and counts as empty is therefore not the one that receives the
     * option. Duplicates are not checked.
     */
    public void addOption(EstimateQuestionOption option) {
        if (Util.isListEmpty(answers)) {
            answers = new ArrayList<>();
        }

        answers.add(option);
    }

    /**
     * The constant comes first, so a null textInputFormat gives false.
     */
    public boolean isPhoneType() {
        return INPUT_FORMAT_PHONE.equals(textInputFormat);
    }

    public boolean isCurrencyType() {
        return INPUT_FORMAT_CURRENCY.equals(textInputFormat);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public TaxonomyQuestionType getInputType() {
        return inputType;
    }

    public void setInputType(TaxonomyQuestionType inputType) {
        this.inputType = inputType;
    }

    public String getSpecialQuestionType() {
        return specialQuestionType;
    }

    public void setSpecialQuestionType(String specialQuestionType) {
        this.specialQuestionType = specialQuestionType;
    }

    public boolean isDynamicQuestion() {
        return isDynamicQuestion;
    }

    public List<EstimateQuestionOption> getAnswers() {
        return answers;
    }

    public void setAnswers(List<EstimateQuestionOption> answers) {
        this.answers = answers;
    }

    public Integer getParentAnswerId() {
        return parentAnswerId;
    }

    public void setParentAnswerId(Integer parentAnswerId) {
        this.parentAnswerId = parentAnswerId;
    }
}
