/*
 * Maps a wheel index to a number string and formats it. The constructor folds an optional run of
 * half steps into halfSteps and halfFrom and moves minValue up, so the whole numbers form a plain
 * range after the half steps.
 */
package com.brasavel.widget.wheel;

import java.util.Locale;

/**
 * Wheel adapter over a range of numbers, each shown through a format such as "%1s cm".
 */
public class NumericWheelAdapter implements WheelAdapter {

    /** first whole number */
    private int minValue;
    private int maxValue;
    private String format;
    /** number of half steps before the whole numbers start, 0 for whole numbers only */
    private int halfSteps;
    /** the half steps start just above this value */
    private int halfFrom;

    /**
     * Items minValue, minValue + 1, ... maxValue.
     */
    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this(minValue, maxValue, format, 0);
    }

    /**
     * Above minValue and below wholeFrom the items go in half steps, then in whole steps from
     * wholeFrom to maxValue: (2, 157, f, 11) gives 2.5, 3, ... 10, 11, 12, ... 157, so index 7 is 6
     * and index 25 is 20. A wholeFrom not above minValue + 1 gives whole numbers from minValue.
     */
    public NumericWheelAdapter(int minValue, int maxValue, String format, int wholeFrom) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
        // With (2, 157, f, 11), halfSteps is (11 - 1 - 2) * 2 = 16, halfFrom is 2 and minValue is
        // 11, which gives 16 + 147 = 163 items.
        if (wholeFrom > minValue + 1) {
            halfSteps = (wholeFrom - 1 - minValue) * 2;
            this.halfFrom = minValue;
            this.minValue = wholeFrom;
        }
    }

    @Override
    public int getItemsCount() {
        return halfSteps + maxValue - minValue + 1;
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        String value;
        if (index < halfSteps) {
            // Half steps are counted in doubled units: with halfFrom 2, index 0 gives twice = 5,
            // shown as 2.5, and index 15 gives 20, shown as 10.
            int twice = halfFrom * 2 + index + 1;
            value = twice % 2 == 0 ? String.valueOf(twice / 2) : (twice / 2) + ".5";
        } else {
            value = String.valueOf(minValue + index - halfSteps);
        }
        // The value is passed as a String, so the format needs a string conversion such as %s; a
        // null format returns the bare number.
        return format != null ? String.format(Locale.US, format, value) : value;
    }

    @Override
    public int getMaximumLength() {
        // An estimate rather than an exact width: the digits of the wider bound, room for ".5"
        // after the largest half-step integer, and every character of the format.
        int length = Math.max(String.valueOf(maxValue).length(), String.valueOf(minValue).length());
        if (halfSteps > 0) {
            length = Math.max(length, String.valueOf(minValue - 1).length() + 2);
        }
        if (format != null) {
            length += format.length();
        }
        return length;
    }
}
