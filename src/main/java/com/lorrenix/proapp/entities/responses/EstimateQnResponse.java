/*
 * Turns flat lists of estimate questions and answer options into what the question screens
 * display. getMappedQuestions attaches options to SELECT questions and child questions to options,
 * then keeps only the top-level questions, while getSortedQuestions returns a flat sorted copy of
 * every question. Each result is built once and cached. Both fill the {{{start_date}}} marker in
 * dynamic labels from the dispatch's subscription, editing the shared question objects in place.
 */
package com.lorrenix.proapp.entities.responses;

import com.lorrenix.proapp.entities.Dispatch;
import com.lorrenix.proapp.entities.EstimateQuestion;
import com.lorrenix.proapp.entities.EstimateQuestionOption;
import com.lorrenix.proapp.entities.TaxonomyQuestionType;
import com.lorrenix.proapp.helpers.sorters.EstimateQuestionOptionsSorter;
import com.lorrenix.proapp.helpers.sorters.EstimateQuestionsSorter;
import com.lorrenix.proapp.utils.CalendarUtil;
import com.lorrenix.proapp.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EstimateQnResponse {
    private List<EstimateQuestion> questions;
    private List<EstimateQuestionOption> answers;

    private List<EstimateQuestion> sortedQuestions;
    private List<EstimateQuestion> mappedQuestions;

    /**
     * The dispatch only matters on the first call. When there are no questions, nothing is cached
     * and null is returned.
     */
    public List<EstimateQuestion> getMappedQuestions(Dispatch dispatch) {
        if (mappedQuestions == null && !Util.isListEmpty(questions)) {
            mappedQuestions = new ArrayList<>();
            for (EstimateQuestion question : questions) {
                populateAnswers(question);
                populateDynamicPart(question, dispatch);
                // Child questions stay reachable through their parent option, so only questions
                // without a parent answer id form the top level.
                if (question.getParentAnswerId() == null) {
                    mappedQuestions.add(question);
                }
            }
            Collections.sort(mappedQuestions, new EstimateQuestionsSorter());
        }
        return mappedQuestions;
    }

    public List<EstimateQuestion> getSortedQuestions(Dispatch dispatch) {
        if (sortedQuestions == null && !Util.isListEmpty(questions)) {
            // Sorting a copy leaves the questions list, which getMappedQuestions and
            // populateAnswers walk, in its given order.
            sortedQuestions = new ArrayList<>(questions);
            if (!Util.isListEmpty(sortedQuestions)) {
                Collections.sort(sortedQuestions, new EstimateQuestionsSorter());
            }

            for (EstimateQuestion question : sortedQuestions) {
                populateDynamicPart(question, dispatch);
            }
        }
        return sortedQuestions;
    }

    private void populateDynamicPart(EstimateQuestion question, Dispatch dispatch) {
        if (question.isDynamicQuestion() && dispatch.getSubscription() != null && dispatch.getSubscription().getStartDate() != null) {
            // Labels are edited in place, so a second pass finds no marker and changes nothing.
            question.setLabel(question.getLabel().replace("{{{start_date}}}", CalendarUtil.getFormattedDate(dispatch.getSubscription().getStartDate())));
        }
    }

    /**
     * It's only one question with a list of answers
     */
    private void populateAnswers(EstimateQuestion question) {
        if (question.getInputType() != TaxonomyQuestionType.SELECT) return;

        // Each matching option gains as children all questions whose parent answer id equals its
        // id, so the cost is options times questions for each SELECT question.
        for (EstimateQuestionOption option : answers) {
            if (option.getQuestionId() == question.getId()) {
                question.addOption(option);
                boolean childAdded = false;
                for (EstimateQuestion candidate : questions) {
                    if (candidate.getParentAnswerId() != null && candidate.getParentAnswerId().intValue() == option.getId()) {
                        option.addChildQuestion(candidate);
                        childAdded = true;
                    }
                }
                if (childAdded) {
                    Collections.sort(option.getChildQuestions(), new EstimateQuestionsSorter());
                }
            }
        }
        Collections.sort(question.getAnswers(), new EstimateQuestionOptionsSorter());
    }

    public List<EstimateQuestion> getQuestions() {
        return questions;
    }

    public List<EstimateQuestionOption> getAnswers() {
        return answers;
    }
}
