/*
 * Login body holding credentials and a fixed "technician" role.
 */
package com.lorrenix.proapp.entities.requests;

import com.squareup.moshi.Json;

public class LoginRequest {

  /**
   * Moshi writes this field under the name "login".
   */
  @Json(name = "login")
  private final String email;

  private final String password;

  private final String role;

  public LoginRequest(final String email, final String password) {
    this.role = "technician";
    this.email = email;
    this.password = password;
  }
}
