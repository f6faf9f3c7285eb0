/*
 * Being Serializable lets a Screens travel in an Intent or Bundle; it is what
 * LoginServiceListener.onReceivedScreen receives.
 */
package com.vellelia.truelifelogin.models;

import java.io.Serializable;

/**
 * Serializable holder for the name of a tracked screen, fixed at construction.
 */
public class Screens implements Serializable {

    private String Name;

    public Screens(String Name) {
        this.Name = Name;
    }

    public String getName() {
        return Name;
    }

}
