package com.lorrenix.proapp.entities.responses;

import android.net.Uri;

import com.lorrenix.proapp.entities.TaxonomyAnswer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers to taxonomy questions, with their attached images kept as strings (Uri is not
 * Serializable) and handed out as Uri references.
 */
public class AnswersResponse implements Serializable {
    private List<TaxonomyAnswer> answers;
    private List<String> images;

    public List<Uri> getImages() {
        if (images == null) {
            return null;
        }
        List<Uri> uris = new ArrayList<>();
        for (String image : images) {
            uris.add(Uri.parse(image));
        }
        return uris;
    }

    public List<TaxonomyAnswer> getAnswers() {
        return answers;
    }
}
