/*
 * Serializable taxonomy entry holding its first two level names and an optional estimate ceiling,
 * read through getters with no setters.
 */
package com.lorrenix.proapp.entities;

import java.io.Serializable;

public class Taxonomy implements Serializable {

    private String level1;
    private String level2;
    /**
     * Highest estimate total in cents; null means no limit.
     */
    private Integer upperLimit;

    public Taxonomy() {
    }

    public String getLevel1() {
        return level1;
    }

    public String getLevel2() {
        return level2;
    }

    public Integer getUpperLimit() {
        return upperLimit;
    }
}
