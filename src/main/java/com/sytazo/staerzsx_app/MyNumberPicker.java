/*
 * Extends the platform NumberPicker with stepped ranges and text styling. For steps other than
 * one, setIncrementedRange turns the picker into an index over a list of number strings.
 * setListValue and getListValue translate between real numbers and that index, so they must be
 * used instead of setValue and getValue once a step is set. setTextColor_2 and setTextSize_2
 * restyle the picker's embedded EditText; the color also reaches the wheel's Paint through
 * reflection.
 */
package com.sytazo.staerzsx_app;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

// Subklasse zur Ergänzung einiger Funktionen für die von uns benötigten Eingaben
public class MyNumberPicker extends NumberPicker {
    public MyNumberPicker(Context context) {
        super(context);
    }
    public MyNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MyNumberPicker(Context context, AttributeSet attrs, int defStyleAttr,
                          int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    public MyNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Genauer Bereich mit Inkrement mvon/bis/inc
    public void setIncrementedRange(int min, int max, int inc){
        if (inc == 1) {
            this.setDisplayedValues(null);
            this.setMinValue(min);
            this.setMaxValue(max);
        }
        else {
            // With min 0, max 100 and inc 5, j is 21, the labels are "0" to "100" and the picker
            // range is 0 to 20. With min 0, max 10 and inc 3, integer division gives 4 labels (0,
            // 3, 6, 9), and 10 is not offered.
            int j = (max-min)/inc + 1;
            String[] intlist = new String[j];
            for (int i = 0,k=min; k<=max; i++,k+=inc) {
                intlist[i] = String.format("%d",k);
            }
            this.setDisplayedValues(null);
            this.setMinValue(0); // Set minimum first because otherwise current value may be over max.
            this.setMaxValue(intlist.length - 1); // Set max because otherwise current value may be over max.
            // The labels are attached only after the range is 0 to length-1, since NumberPicker
            // rejects a label array shorter than its range.
            this.setDisplayedValues(intlist);
        }
    }

    // Setzen auf bestimmten Wert in der Liste
    public void setListValue(int val){
        // In list mode the value is found by matching its decimal string; for labels "0","5","10",
        // val 5 selects index 1. A value missing from the list leaves the selection unchanged, as
        // does an out-of-range value in plain mode.
        String[] vals=null;
        if ((vals=this.getDisplayedValues()) != null) {
            for (int i = 0; i < vals.length; i++) {
                if (String.format("%d", val).equals(vals[i])) {
                    setValue(i);
                    return;
                }
            }
        }
        else {
            if (val <= getMaxValue() && val >= getMinValue()) {
                setValue(val);
            }
        }
    }

    // Ermittlung des wirklichen Wertes in der Liste
    public int getListValue(){
        String[] vals=null;
        if ((vals=this.getDisplayedValues()) != null) {
            // The current index picks a label, which is parsed back to its number; index 2 of
            // "0","5","10" returns 10.
            return Integer.parseInt(vals[getValue()]);
        }
        else {
            return getValue();
        }
    }

    // Set Textfarbe im Picker
    public boolean  setTextColor_2(int color){
        // Only the first EditText child that can be styled is used. The method returns true at
        // that point, and false if there is no EditText child or every attempt threw.
        final int count = this.getChildCount();
        for(int i = 0; i < count; i++){
            final View child = getChildAt(i);
            if(child instanceof EditText){
                try{
                    // Feld ist in NumberPicker selbst deklariert, nicht in der Subklasse
                    Field selectorWheelPaintField = NumberPicker.class
                            .getDeclaredField("mSelectorWheelPaint");
                    // The private Paint is read by reflection and recolored along with the
                    // EditText. If the field cannot be found or read, the exception is swallowed
                    // and the loop goes on to the next child.
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(this)).setColor(color);
                    ((EditText)child).setTextColor(color);
                    invalidate();
                    return true;
                }
                catch(NoSuchFieldException e){
                }
                catch(IllegalAccessException e){
                }
                catch(IllegalArgumentException e){
                }
            }
        }
        return false;
    }

    // Set Textsize im Picker oben und unten
    public boolean setTextSize_2(float size){
        // Only the EditText child is resized, not the wheel's Paint, and the method returns true
        // after the first EditText child is done.
        final int count = this.getChildCount();
        for(int i = 0; i < count; i++){
            final View child = getChildAt(i);
            if(child instanceof EditText){
                try{
                    ((EditText)child).setTextSize(size);
                    invalidate();
                    return true;
                }
                catch(IllegalArgumentException e){
                }
            }
        }
        return false;
    }
}
