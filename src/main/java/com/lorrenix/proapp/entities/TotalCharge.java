/*
 * Holds charge flags and gives null-safe readings of them, treating a missing value as "not used"
 * or "not charged".
 */
package com.lorrenix.proapp.entities;

import java.io.Serializable;

public class TotalCharge implements Serializable {

  private Integer outOfPocketAccountCredits;

  private Boolean paidOutOfPocketCharge;

  public TotalCharge() {
  }

  public boolean isAccountCreditsUsed() {
    // Credits count as used only when the value is present and positive. Null, zero or a negative
    // value give false.
    return outOfPocketAccountCredits != null && outOfPocketAccountCredits > 0;
  }

  public boolean isOutOfPocketCharged() {
    return paidOutOfPocketCharge == null ? false : paidOutOfPocketCharge;
  }
}
