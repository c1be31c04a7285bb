/*
 * Turns a RepairItem into the request form of its fields. It carries either a taxonomy item id or
 * a custom item name, never both.
 */
package com.lorrenix.proapp.entities.requests;

import com.lorrenix.proapp.entities.RepairItem;

public class RepairItemRequest {

  private int id;

  private Integer repairItemId;

  private String customRepairItem;

  private int taxes;

  private int materialPrice;

  private int labor;

  private int quantity;

  private String partNumber;

  public RepairItemRequest(RepairItem repairItem) {
    this.id = repairItem.getId();
    // When a taxonomy id exists, customRepairItem stays null. Otherwise repairItemId stays null
    // and the custom name is sent.
    if (repairItem.getTaxonomyRepairItemId() != null) {
      this.repairItemId = repairItem.getTaxonomyRepairItemId();
    } else {
      this.customRepairItem = repairItem.getCustomRepairItem();
    }

    this.taxes = repairItem.getTaxes();
    // The item's materials amount is sent under the name materialPrice.
    this.materialPrice = repairItem.getMaterials();
    this.labor = repairItem.getLabor();
    this.quantity = repairItem.getQuantity();
    this.partNumber = repairItem.getPartNumber();
  }
}
