/*
 * Data holder filled through its setters. The list getters return the lists themselves rather than
 * copies, so a caller who adds to one changes this Actions.
 */
package com.vellelia.truelifelogin.utils;

import java.util.ArrayList;

/**
 * A tracking action read from tracking.json: its category, name, and the reasons or status codes
 * reported with it (the first on success, the second on failure).
 */
public class Actions {

    private String category;
    private String name;
    /**
     * Both lists start empty rather than null, so they can be iterated before any setter runs; a
     * setter replaces the list object outright.
     */
    private ArrayList<String> arrayList_reason = new ArrayList<>();
    private ArrayList<StatusCodes> arrayList_status_code = new ArrayList<>();

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getArrayList_reason() {
        return arrayList_reason;
    }

    public void setArrayList_reason(ArrayList<String> arrayList_reason) {
        this.arrayList_reason = arrayList_reason;
    }

    public ArrayList<StatusCodes> getArrayList_status_code() {
        return arrayList_status_code;
    }

    public void setArrayList_status_code(ArrayList<StatusCodes> arrayList_status_code) {
        this.arrayList_status_code = arrayList_status_code;
    }
}
