/*
 * Agreed material, labor and tax amounts for a repair, with totals and an exact-match check
 * against entered prices.
 */
package com.lorrenix.proapp.entities;

import java.io.Serializable;

public class RepairPrice implements Serializable {

    private int material;
    private int labor;
    private int taxes;

    public int getMaterial() {
        return material;
    }

    public int getLabor() {
        return labor;
    }

    public int getTaxes() {
        return taxes;
    }

    public int getSum() {
        return material + labor + taxes;
    }

    public int getSum(int quantity) {
        // Only material scales with quantity. Example: material 200, labor 500, taxes 50 and
        // quantity 3 give 600 + 500 + 50 = 1150.
        return material * quantity + labor + taxes;
    }

    public boolean isMatch(int materialPrice, int labor, int taxes) {
        return (material == materialPrice) && (this.labor == labor) && (this.taxes == taxes);
    }
}
