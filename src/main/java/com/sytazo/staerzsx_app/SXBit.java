/*
 * Image view that draws one bit of an address as two centered black text lines: a state glyph
 * above and the one-based bit number below. SXAdresse assigns its bus, address, tag and display
 * mode, and switches it on or off. setOnOff triggers a redraw, while setShow01 only takes effect
 * at the next draw.
 */
package com.sytazo.staerzsx_app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

// View-Klasse für die Anzeige eines Schaltbits in Bus und Adresse
public class SXBit extends AppCompatImageView {

    public SXBit(Context context) {
        super(context);
        initme();
    }

    public SXBit(Context context, AttributeSet attrs) {
        super(context, attrs);
        initme();
    }

    public SXBit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initme();
    }

    public boolean isOnOff() {
        return onOff;
    }

    public void setOnOff(boolean onOff) {
        this.onOff = onOff;
        this.invalidate();
    }

    /**
     * onOff is the drawn state; show01 selects the digits "1"/"0" instead of "/"/"-".
     */
    boolean onOff = false;
    boolean show01 = false;
    int bus;
    int adresse;
    Paint paint = new Paint();


    private void initme() {
        paint.setTextSize(10);
        paint.setTextAlign(Paint.Align.CENTER);
        setBackgroundColor(getResources().getColor(R.color.colorSXAdressBack));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    }

    public boolean isShow01() {
        return show01;
    }

    public void setShow01(boolean show01) {
        this.show01 = show01;
    }

    public int getBus() {
        return bus;
    }

    public void setBus(int bus) {
        this.bus = bus;
    }

    public int getAdresse() {
        return adresse;
    }

    public void setAdresse(int adresse) {
        this.adresse = adresse;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing happens inside the largest centered square. For a 100x60 view, dim is 60, x is
        // 20 and y is -2, so both lines center at x 50: the glyph near a quarter of the square's
        // height, the number near three quarters, each shifted down by half the font size.
        int dim = getWidth()>getHeight() ? getHeight() : getWidth();
        int x = (getWidth()-dim)/2;
        int y = ((getHeight()-dim)/2)-2;
        // The font is 18 scaled pixels, so it follows the user's font-size setting.
        float fonts = getContext().getResources().getDisplayMetrics().scaledDensity * 18;
        paint.setTextSize(fonts);
        paint.setAntiAlias(true);
        String txt="";
        int fnr = 0;
        // Ohne Tag (Bitnummer) wird nichts gezeichnet
        if (getTag() != null) {
            // The tag is the zero-based bit index set by SXAdresse; without a tag no text is
            // drawn.
            fnr = Integer.parseInt((String) this.getTag());

            if (onOff)
            {
                paint.setColor(Color.rgb(185,226,0));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLACK);
               if (show01) {
                    txt="1";
                }
                else {
                    txt="/";
                }
            } else {
                paint.setColor(Color.rgb(185,226,0));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLACK);
                if (show01) {
                    txt="0";
                }
                else {
                    txt="-";
                }
            }

            canvas.drawText(txt,x+dim/2,y+fonts/2+dim/4,paint);
            // Adding one labels the bits 1 to 8, while the code indexes them 0 to 7.
            canvas.drawText(String.valueOf(fnr+1),x+dim/2,y+fonts/2+dim/4*3,paint);
        }
        return;
    }
}
