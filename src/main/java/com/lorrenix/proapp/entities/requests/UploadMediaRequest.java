/*
 * Wraps a single media object in the list form of the upload body.
 */
package com.lorrenix.proapp.entities.requests;

import com.lorrenix.proapp.entities.MediaObject;

import java.util.Arrays;
import java.util.List;

public class UploadMediaRequest {

  private List<MediaObject> files;

  public UploadMediaRequest(MediaObject file) {
    // Arrays.asList gives a fixed-size list holding just this one file.
    this.files = Arrays.asList(file);
  }
}
