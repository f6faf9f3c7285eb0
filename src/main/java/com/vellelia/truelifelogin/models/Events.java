/*
 * A serializable holder for a category, action and label triple. The fields are set only in the
 * constructor and have no setters.
 */
package com.vellelia.truelifelogin.models;

import java.io.Serializable;

public class Events implements Serializable {

    private String Category;
    private String Action;
    private String Label;

    public Events(String Category, String Action, String Label) {
        this.Category = Category;
        this.Action = Action;
        this.Label = Label;
    }

    public String getCategory() {
        return Category;
    }
    public String getAction() {
        return Action;
    }
    public String getLabel() {
        return Label;
    }

}
