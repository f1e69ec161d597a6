package com.sytazo.staerzsx_app;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects any edit whose resulting text is not an integer within the bounds or the beginning of one.
 */
public class InputFilterMinMax implements InputFilter {

    private int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Throws NumberFormatException if either bound is not an integer.
     */
    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Remove the string out of destination that is to be replaced
            String newVal = dest.toString().substring(0, dstart)
                    + dest.toString().substring(dend, dest.toString().length());
            // Add the new string in
            newVal = newVal.substring(0, dstart) + source.toString()
                    + newVal.substring(dstart, newVal.length());
            // An empty or partial text such as "-" fails to parse and is rejected, so the field
            // cannot be cleared this way.
            int input = Integer.parseInt(newVal);
            if (isInRange(min, max, input))
                return null;
            // A shorter text below the bounds is kept while a number that begins with it is in
            // range, so "1" may still become "15" with a lower bound of 10.
            for (long v = input * 10L, w = 10; input >= 0 && v <= Math.max(min, max); v *= 10, w *= 10)
                if (v + w - 1 >= Math.min(min, max)) return null;
        } catch (NumberFormatException nfe) { }
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        // The bounds may be given in either order; both ends are inclusive.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
