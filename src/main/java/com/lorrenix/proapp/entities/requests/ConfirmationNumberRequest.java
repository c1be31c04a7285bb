/*
 * Wraps a single confirmation number string as a request body.
 */
package com.lorrenix.proapp.entities.requests;

public class ConfirmationNumberRequest {

  private final String confirmationNumber;

  public ConfirmationNumberRequest(String confirmationNumber) {
    this.confirmationNumber = confirmationNumber;
  }
}
