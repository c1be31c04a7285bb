/*
 * Builds an OCR request for an uploaded media file. The source, the uploading app and the
 * subscriber flag are fixed, and the confirmation number is always null.
 */
package com.lorrenix.proapp.entities.requests;

public class OcrRequest {

  private final String source;

  private final String uploadedByApp;

  private final boolean uploadedBySubscriber;

  private final String subscriberAtAddress;

  private final String confirmationNumber;

  private final String path;

  public OcrRequest(String dispatchAddress, String recordId, String mediaObjectPath) {
    this.source = "android";
    this.uploadedByApp = "pro";
    this.uploadedBySubscriber = false;
    this.subscriberAtAddress = dispatchAddress;
    this.confirmationNumber = null;
    // A recordId of "42" and a media path of "a.jpg" give "dispatches/temp_media/42/a.jpg".
    this.path = String.format("dispatches/temp_media/%s/%s", recordId, mediaObjectPath);
  }

}
