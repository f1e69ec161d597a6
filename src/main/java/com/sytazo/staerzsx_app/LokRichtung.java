/*
 * Image view that draws two filled triangles pointing away from each other, left for "r" and right
 * for "f". SetRichtung stores the direction and asks for a redraw only when it has changed. onDraw
 * works out the size of both arrows from the current view size, draws the one for the current
 * direction with a gray-to-white gradient and the other in dark gray.
 */
package com.sytazo.staerzsx_app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LokRichtung extends ImageView {

    /**
     * Any value other than "r" or "f" draws both arrows dark.
     */
    String Direction = "";
    int oldW = -1;
    int oldH = -1;
    Bitmap source = null;
    Bitmap source2 = null;
    Bitmap source3 = null;


    public LokRichtung(Context context) {
        super(context);
    }

    public LokRichtung(Context context, AttributeSet attrs){
        super(context, attrs);}

    public LokRichtung(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);}

    public void SetRichtung(String s)
    {   String prev = Direction;
        Direction = s;
        if(!Direction.equals(prev)) invalidate();   //redraw
    }

    public void initme()
    {
         source = BitmapFactory.decodeResource(getResources(), R.drawable.richt);
         source2 = BitmapFactory.decodeResource(getResources(), R.drawable.vor);
         source3 = BitmapFactory.decodeResource(getResources(), R.drawable.rueck);
    }

    //Zeichnet zwei Pfeile mit Farbverlauf; der Pfeil der aktuellen Richtung wird hell dargestellt
    @Override
    protected void onDraw(Canvas canvas) {

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        Path myPath = new Path();
        // With a 94×48 view the arrows are 29 high and 27 wide and the left base is at x 40.
        // Because of integer division, the base runs from y 10 to 38 and the tip is at x 13, y 24.
        int obenunten = getHeight() * 29 / 48;
        int breite = getWidth() * 27 / 94;
        // The division is done on ints, so start is already whole before it becomes a float.
        float start = getWidth() * 40 / 94;
        myPath.moveTo(start, getHeight()/2 - obenunten/2);
        myPath.lineTo(start, getHeight()/2 + obenunten/2);
        myPath.lineTo(start - breite, getHeight()/2);
        myPath.close();
        if (Direction.equals("r"))
        {   paint.setColor(Color.WHITE);
            // The gradient runs from gray at the base to white at the tip.
            paint.setShader(new LinearGradient(start, 0, start - breite, 0,
                    Color.rgb(150, 150, 150), Color.WHITE, Shader.TileMode.MIRROR));
        } else
            {   paint.setShader(null);
                paint.setColor(Color.DKGRAY);
            }
        canvas.drawPath(myPath, paint);
        Path myPath2 = new Path();
        // The right arrow is a mirror of the left one; with a width of 94 its base is at 54 and
        // its tip at 81.
        start = getWidth() - start;
        myPath2.moveTo(start, getHeight()/2 - obenunten/2);
        myPath2.lineTo(start, getHeight()/2 + obenunten/2);
        myPath2.lineTo(start + breite, getHeight()/2);
        myPath2.close();
        if(Direction.equals("f")) {
            paint.setColor(Color.WHITE);
            paint.setShader(new LinearGradient(start, 0, start + breite, 0,
                    Color.rgb(150, 150, 150), Color.WHITE, Shader.TileMode.MIRROR));
        }else
            {   paint.setShader(null);
                paint.setColor(Color.DKGRAY);
            }
        canvas.drawPath(myPath2, paint);
    }
}
