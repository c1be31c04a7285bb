package com.lorrenix.proapp.entities.responses;

import android.net.Uri;

import com.lorrenix.proapp.entities.TaxonomyAnswer;

import java.io.Serializable;
import java.util.List;

/**
 * Answers to taxonomy questions, with their attached images kept as Uri references.
 */
public class AnswersResponse implements Serializable {
    private List<TaxonomyAnswer> answers;
    private List<Uri> images;

    public List<Uri> getImages() {
        return images;
    }

    public List<TaxonomyAnswer> getAnswers() {
        return answers;
    }
}
