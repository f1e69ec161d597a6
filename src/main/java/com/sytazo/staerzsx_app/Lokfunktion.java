/*
 * Draws one square function button. Its label names the light or a plain or FX function, or in
 * switch mode a keypad digit, a star or Adr. The label sits on a yellow, green or grey square, or
 * a bitmap from a shared icon table is drawn instead. The setters store the new state and call
 * invalidate only when something drawn changes, and onDraw reads that state to choose the label,
 * colour and picture.
 */
package com.sytazo.staerzsx_app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class Lokfunktion extends AppCompatImageView {
    Paint paint= new Paint();
    boolean onOff=false;
    /**
     * Set when the index names a function of the second FX address; the label then shows funcIndex
     * - 1.
     */
    boolean secondOne=false;
    /**
     * Switch mode, where funcIndex is a keypad key rather than a function number.
     */
    boolean SchaltB=false;
    boolean editMode = false;
    /**
     * At -1, or any negative value, nothing beyond the image view itself is drawn.
     */
    int funcIndex=-1;
    /**
     * One-based row into FuncIconsArray; 0 or less draws the coloured square instead.
     */
    int iconIndex=-1;
    Bitmap source = null;
    Bitmap source2 = null;
    /**
     * Each row holds the off bitmap in column 0 and the on bitmap in column 1.
     */
    Bitmap[][] FuncIconsArray = null;

    public Lokfunktion(Context context) {
        super(context);
        initme();
    }

    public Lokfunktion(Context context, AttributeSet attrs) {
        super(context, attrs);
        initme();
    }

    public Lokfunktion(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initme();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        invalidate();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    private void initme(){
        paint.setTextSize(10);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public int getFuncIndex(){
        return funcIndex;
    }

    /**
     * Leaves switch mode. It redraws only when the index, the FX flag or the mode changes.
     */
    public void setFuncIndex(int index, boolean isSecond)  {
        boolean redraw=false;
        if(index != funcIndex || isSecond != secondOne || SchaltB) redraw=true;
        funcIndex=index;
        secondOne=isSecond;
        SchaltB=false;
        if(redraw) invalidate();
    }

    /**
     * Enters switch mode and clears the FX flag. It redraws when the key changes or the button was
     * not already a plain switch key.
     */
    public void setSchaltIndex(int index){
        boolean redraw=false;
        if(index != funcIndex || secondOne || !SchaltB) redraw=true;
        funcIndex=index;
        secondOne=false;
        SchaltB=true;
        if(redraw) invalidate();
    }

    /**
     * Only a change of icon index redraws; a new array with the same index is stored and shown at
     * the next redraw.
     */
    public void SetIconIndex(int I, Bitmap[][] tIcon){
        boolean redraw=false;
        if(I != iconIndex) redraw=true;
        iconIndex=I;
        FuncIconsArray = tIcon;
        if(redraw) invalidate();
    }

    public void SetFunktion(boolean onoff){
        boolean redraw=false;
        if(onoff != onOff) redraw=true;
        onOff=onoff;
        if(redraw) invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        String Text="";
        int Size=0;
        if (getWidth()>getHeight()) Size=getHeight(); else Size=getWidth();

        int x0=(getWidth()-Size)/2;
        int y0=(getHeight()-Size)/2;

        // Text size follows the square, clamped to 10 through 36; a 40-pixel square gives 26, and
        // a 100-pixel one gives 36.
        int TextSize=Size-14;
        if (TextSize < 10) TextSize=10;
        if (TextSize > 36) TextSize=36;
        paint.setTextSize(TextSize);
        paint.setAntiAlias(true);

        // In function mode, index 0 shows Licht and an FX function shows one less, so index 3
        // reads FX f2 but otherwise f3. In switch mode, 0 to 9 show the digit, 10 a star, 11 Adr,
        // and other keys no text.
        if(!SchaltB) {
            if (funcIndex == 0) Text = "Licht";
            else if (secondOne) Text = "FX f" + String.valueOf(funcIndex - 1);
            else Text = "f" + String.valueOf(funcIndex);
        }else{
            if(funcIndex <= 9){
                Text= String.valueOf(funcIndex);
            }else if(funcIndex == 10){
                Text= "*";
            }else if(funcIndex == 11){
                Text= "Adr";
            }
        }

        if(funcIndex >= 0){
            if(iconIndex <= 0){
                if (onOff) {
                    if(editMode){
                        // Edit mode affects only switch keys; function buttons still show their on
                        // colour.
                        if(SchaltB){
                            // switch buttons are shown as off while editing
                            paint.setColor(Color.DKGRAY);
                            paint.setStyle(Paint.Style.FILL);
                            canvas.drawRect(x0 + 1, y0 + 1, x0 + Size - 1, y0 + Size - 1, paint);
                            paint.setColor(Color.WHITE);
                            // The text is centred horizontally on the square, and its baseline
                            // sits half a text size below the centre to roughly centre the glyphs.
                            canvas.drawText(Text, x0 + (Size / 2), y0 + (TextSize / 2) + (Size / 2), paint);
                        }else {
                            if (funcIndex == 0) {
                                paint.setColor(Color.YELLOW);
                            } else {
                                paint.setColor(Color.rgb(0, 192, 0));
                            }
                            paint.setStyle(Paint.Style.FILL);
                            canvas.drawRect(x0 + 1, y0 + 1, x0 + Size - 1, y0 + Size - 1, paint);
                            paint.setColor(Color.BLACK);
                            canvas.drawText(Text, x0 + (Size / 2), y0 + (TextSize / 2) + (Size / 2), paint);
                        }
                    }else {
                        if (funcIndex == 0) {
                            paint.setColor(Color.YELLOW);
                        } else {
                            paint.setColor(Color.rgb(0, 192, 0));
                        }
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(x0 + 1, y0 + 1, x0 + Size - 1, y0 + Size - 1, paint);
                        paint.setColor(Color.BLACK);
                        canvas.drawText(Text, x0 + (Size / 2), y0 + (TextSize / 2) + (Size / 2), paint);
                    }
                }else {
                    // Off buttons of every kind are dark grey with white text.
                    paint.setColor(Color.DKGRAY);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(x0 + 1, y0 + 1, x0 + Size - 1, y0 + Size - 1, paint);
                    paint.setColor(Color.WHITE);
                    canvas.drawText(Text, x0 + (Size / 2), y0 + (TextSize / 2) + (Size / 2), paint);
                }
            }else{
                if(FuncIconsArray != null){
                    try {
                     // iconIndex is one-based, so the row is iconIndex - 1. Only the top-left 16
                     // by 16 pixels of the bitmap are scaled into the square.
                     if(iconIndex <= FuncIconsArray.length) {
                        if (onOff) {
                            // The on picture is drawn only if the row has a second column, and the
                            // off picture only if it has a first.
                            if (1 < FuncIconsArray[iconIndex - 1].length) {
                                canvas.drawBitmap(FuncIconsArray[iconIndex - 1][1], new Rect(0, 0, 16, 16), new Rect(x0 + 1, y0 + 1, x0 + Size - 1, y0 + Size - 1), paint);
                            }
                        } else {
                            if (FuncIconsArray[iconIndex - 1].length > 0) {
                                canvas.drawBitmap(FuncIconsArray[iconIndex - 1][0], new Rect(0, 0, 16, 16), new Rect(x0 + 1, y0 + 1, x0 + Size - 1, y0 + Size - 1), paint);
                            }
                        }
                    }
                    }catch (Exception e){}
                }
            }
        }
    }

    public void killIcon(){
    }
}
