/*
 * Draws the largest circle that fits the view, centred, and filled with a vertical gradient from
 * white at the top to red. initme must be called to set the red fill and anti-aliasing, since no
 * constructor does this. The gradient shader is rebuilt on every draw from the current size.
 */
package com.sytazo.staerzsx_app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class LokStop extends View {
    Paint pFore= new Paint();
    public LokStop(Context context) {
        super(context);
    }

    public LokStop(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LokStop(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initme(){
        pFore.setColor(Color.RED);
        pFore.setDither(true);
        pFore.setStyle(Paint.Style.FILL);
        pFore.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int Size=0;
        // Size is the shorter side; a 200 by 120 view, for example, gets a circle 120 across
        // centred at (100, 60).
        if (getWidth()>getHeight()) Size=getHeight(); else Size=getWidth();
        int mX=getWidth()/2;
        int mY=getHeight()/2;

        int[] shaderColors={Color.WHITE,Color.RED,Color.RED};
        // The gradient runs from white at the circle's top to red across one diameter, and is
        // mirrored beyond that.
        pFore.setShader(new LinearGradient(0, mY-Size/2, 0, mY+Size/2, shaderColors, null, Shader.TileMode.MIRROR));
        canvas.drawOval(new RectF(mX-Size/2,mY-Size/2,mX+Size/2,mY+Size/2),pFore);
    }
}
