/*
 * Draws a row of seven-segment digits for the characters of Text, with lit segments in red and
 * unlit ones in dark red. RecalculatePoints builds, once during construction, a six-point outline
 * for each of the seven segments in a fixed grid of 48 by 80 units. onDraw scales the whole row
 * into the padded view area and paints every segment of every digit, picking the paint from the
 * bit pattern valuePattern returns. The setters store a value and call invalidate so the next
 * onDraw shows it.
 */
package com.sytazo.staerzsx_app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SevenSegmentDigit extends AppCompatImageView {

    Paint backP = null;
    Paint foreP = null;

    /**
     * Grid units for one digit, not pixels: onDraw scales them to the view, so only their ratios
     * shape the result.
     */
    private int gridHeight=80;
    private int gridWidth=48;
    /**
     * Gap between neighbouring digits, in the same units.
     */
    private int space=8;
    /**
     * Segment thickness; with the defaults each horizontal segment's flat edges run from x 11 to
     * 37.
     */
    private int elementWidth=10;
    private float italicFactor=0.1f;

    private String Text="1234";
    private boolean showDot=false;
    private boolean dotOn=true;
    private boolean showColon=false;
    private boolean colonOn=true;

    /**
     * Seven segments of six points each; the first index is the bit of valuePattern that lights
     * that segment.
     */
    private Point[][] segPoints = new Point[7][6];

    public boolean isShowDot() {
        return showDot;
    }

    public void setShowDot(boolean showDot) {
        this.showDot = showDot;
        invalidate();
    }

    public boolean isShowColon() {
        return showColon;
    }

    public void setShowColon(boolean showColon) {
        this.showColon = showColon;
        invalidate();
    }

    public String getText() {
        return Text;
    }

    public void setText(String text) {
        this.Text = text;
        invalidate();
    }

    /**
     * With the defaults h = 40 is half the height, where the middle segment sits, and h2 = 5 is
     * half the thickness; the top segment becomes the hexagon (11,0), (37,0), (42,5), (37,10),
     * (11,10), (6,5).
     */
    private void RecalculatePoints() {
        int h=gridHeight/2;
        int h2=elementWidth/2; // fuer die shraege

         //komplette Punktliste komplett valide machen
        for (int i=0;i<=6;i++) {
            // Every Point is created first so the assignments below never meet a null entry.
            for (int j=0;j<=5;j++) {
                segPoints[i][j]=new Point();
            }
        }

        // horizontale
        segPoints[0][0].x=elementWidth+1;
        segPoints[0][0].y=0;
        segPoints[0][1].x=gridWidth -elementWidth-1;
        segPoints[0][1].y=0;
        segPoints[0][2].x=gridWidth -h2-1;
        segPoints[0][2].y=h2;
        segPoints[0][3].x=gridWidth -elementWidth-1;
        segPoints[0][3].y=elementWidth;
        segPoints[0][4].x=elementWidth +1;
        segPoints[0][4].y=elementWidth;
        segPoints[0][5].x=h2+1;
        segPoints[0][5].y=h2;

        //linke obere vertikale
        segPoints[1][0].x=0             ;
        segPoints[1][0].y=elementWidth+1;
        segPoints[1][1].x=h2            ;
        segPoints[1][1].y=h2+1          ;
        segPoints[1][2].x=elementWidth  ;
        segPoints[1][2].y=elementWidth+1;
        segPoints[1][3].x=elementWidth  ;
        segPoints[1][3].y=h-h2-1        ;
        segPoints[1][4].x=4             ;
        segPoints[1][4].y=h-1           ;
        segPoints[1][5].x=0             ;
        segPoints[1][5].y=h-1           ;
        // rechte obere vertikale
        segPoints[2][0].x=gridWidth -elementWidth;
        segPoints[2][0].y=elementWidth+1         ;
        segPoints[2][1].x=gridWidth -h2          ;
        segPoints[2][1].y=h2+1                   ;
        segPoints[2][2].x=gridWidth              ;
        segPoints[2][2].y=elementWidth+1         ;
        segPoints[2][3].x=gridWidth              ;
        segPoints[2][3].y=h-1                    ;
        segPoints[2][4].x=gridWidth -4           ;
        segPoints[2][4].y=h-1                    ;
        segPoints[2][5].x=gridWidth -elementWidth;
        segPoints[2][5].y=h-h2-1                 ;

        // mitte
        segPoints[3][0].x=elementWidth+1           ;
        segPoints[3][0].y=h-h2         ;
        segPoints[3][1].x=gridWidth -elementWidth-1;
        segPoints[3][1].y=h-h2         ;
        segPoints[3][2].x=gridWidth -5             ;
        segPoints[3][2].y=h            ;
        segPoints[3][3].x=gridWidth -elementWidth-1;
        segPoints[3][3].y=h+h2         ;
        segPoints[3][4].x=elementWidth+1           ;
        segPoints[3][4].y=h+h2         ;
        segPoints[3][5].x=5            ;
        segPoints[3][5].y=h            ;

        // untere vertikale

        //linke untere vertikale
        segPoints[4][0].x=0             ;
        segPoints[4][0].y=h+1        ;
        segPoints[4][1].x=4             ;
        segPoints[4][1].y=h+1        ;
        segPoints[4][2].x=elementWidth  ;
        segPoints[4][2].y=h+h2+1        ;
        segPoints[4][3].x=elementWidth  ;
        segPoints[4][3].y=gridHeight-elementWidth-1;
        segPoints[4][4].x=h2             ;
        segPoints[4][4].y=gridHeight-h2-1;
        segPoints[4][5].x=0             ;
        segPoints[4][5].y=gridHeight-elementWidth-1;
        // rechte untere vertikale
        segPoints[5][0].x=gridWidth -elementWidth;
        segPoints[5][0].y=h+h2+1                 ;
        segPoints[5][1].x=gridWidth -4           ;
        segPoints[5][1].y=h+1                    ;
        segPoints[5][2].x=gridWidth              ;
        segPoints[5][2].y=h+1                    ;
        segPoints[5][3].x=gridWidth              ;
        segPoints[5][3].y=gridHeight-elementWidth-1;
        segPoints[5][4].x=gridWidth -h2          ;
        segPoints[5][4].y=gridHeight-h2-1        ;
        segPoints[5][5].x=gridWidth -elementWidth;
        segPoints[5][5].y=gridHeight-elementWidth-1        ;

        // horizontale (6)
        segPoints[6][0].x=elementWidth+1           ;
        segPoints[6][0].y=gridHeight-elementWidth  ;
        segPoints[6][1].x=gridWidth -elementWidth-1;
        segPoints[6][1].y=gridHeight-elementWidth  ;
        segPoints[6][2].x=gridWidth -h2-1          ;
        segPoints[6][2].y=gridHeight-h2            ;
        segPoints[6][3].x=gridWidth -elementWidth-1;
        segPoints[6][3].y=gridHeight               ;
        segPoints[6][4].x=elementWidth+1           ;
        segPoints[6][4].y=gridHeight               ;
        segPoints[6][5].x=h2+1                     ;
        segPoints[6][5].y=gridHeight-h2              ;
    }

    /**
     * Shared by all three constructors, so a view inflated from layout XML also gets its paints
     * and segment outlines.
     */
    private void initme() {
        backP = new Paint();
        foreP = new Paint();

        // Unlit segments are drawn in this dim red rather than skipped, so the full digit shape
        // always shows.
        backP.setColor(Color.rgb(80,0,0));
        foreP.setColor(Color.RED);
        backP.setStyle(Paint.Style.FILL);
        foreP.setStyle(Paint.Style.FILL);
        backP.setAntiAlias(true);
        foreP.setAntiAlias(true);
        RecalculatePoints();
    }

    public SevenSegmentDigit(Context context) {
        super(context);
        initme();
    }

    public SevenSegmentDigit(Context context, AttributeSet attrs) {
        super(context,attrs);
        initme();
    }

    public SevenSegmentDigit(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        initme();
    }

    /**
     * Maps one character to a 7-bit mask where bit j lights segPoints[j]; characters not listed
     * give 0 and appear with every segment dim.
     */
    private int valuePattern(Character ch) {
        switch (ch) {
            case '0':
                return 0b1110111;
            case '1':
                return 0b100100;
            case '2':
                return 0b1011101;
            case '3':
                return 0b1101101;
            case '4':
                return 0b0101110;
            case '5':
                return 0b1101011;
            case '6':
                return 0b1111011;
            case '7':
                return 0b0100101;
            case '8':
                return 0b1111111;
            case '9':
                return 0b1101111;
            case 'A':
                return 0b0111111;
            case 'B':
                return 0b1111010; // wie 6
            case 'C':
                return 0b1010011;
            case 'D':
                return 0b1111100;
            case 'E':
                return 0b1011011;
            case 'F':
                return 0b0011011; // wie E
            case 'G':
                return 0b1110011;// wie C mit unt segment
            case 'H':
                return 0b0111110;
            case 'I':
                return 0b00100100;
            case 'J':
                return 0b01110100;
            case 'L':
                return 0b1010010;
            case 'N':
                return 0b0111000;
            case 'O':
                return 0b1111000;
            case 'P':
                return 0b0011111;
            case 'Q':
                return 0b0101111;
            case 'R':
                return 0b0011000;
            case 'S':
                return 0b1101011;   // links oben, rechts unten wie 5
            case 'T':
                return 0b1011010;
            case 'U':
                return 0b1110110;
            case 'Y':
                return 0b1101110;
            case '-':
                return 0b0001000; // nur der mittlere
            case '=':
                return 0b1001000;
            default:
                return 0b0000000;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int i;
        int digitCount;

        super.onDraw(canvas);
        // An empty Text draws nothing beyond the base image.
        digitCount=Text.length();
        if (digitCount==0) return;

        RectF in;
        RectF out;
        // Source rectangle in grid units: 4 digits give 4*48 + 3*8 = 216 by 80; showColon widens
        // it by a quarter digit (12).
        if (showColon) {
            in = new RectF(0, 0, gridWidth * digitCount + space * (digitCount - 1)+gridWidth/4, gridHeight);
        } else {
            in = new RectF(0, 0, gridWidth * digitCount + space * (digitCount - 1), gridHeight);
        }

        out =new RectF(getPaddingLeft(),getPaddingTop(),getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        Matrix m = new Matrix();
        // CENTER keeps the aspect ratio and centres the digits inside the padding, so they scale
        // with the view without stretching.
        m.setRectToRect(in, out, Matrix.ScaleToFit.CENTER);
        canvas.concat(m);

        for (i=1;i<=digitCount;i++) {
            // Upper-casing lets lower-case letters use their capitals' patterns; digit i starts
            // (i-1)*56 units in, e.g. the third at 112.
            int value=valuePattern(Text.toUpperCase().charAt(i-1));
            for (int j=0;j<=6;j++) {
                fillPolygon(canvas,(value & (1<< j))!=0,segPoints[j],(i-1)*(gridWidth +space));
            }
        }

        // punkt malen
        RectF dot = new RectF();

        // The dot sits at the lower right of the last digit: for 4 digits its centre is (215, 71)
        // with radius 5.
        if (showDot) {
            dot.set(gridWidth*digitCount+space*(digitCount-1)-1-elementWidth/2,gridHeight-elementWidth+1-elementWidth/2,gridWidth*digitCount+space*(digitCount-1)-1+elementWidth/2,gridHeight-elementWidth+1+elementWidth/2) ;
        }

        // When showDot is false the oval is still the empty rectangle at the origin and covers no
        // area.
        canvas.drawOval(dot,dotOn?foreP:backP);
    }

    /**
     * Draws one closed hexagon from the six points shifted right by xOff, in foreP when seg is set
     * and backP otherwise.
     */
    private void fillPolygon(Canvas canvas, boolean seg, Point [] point,int xOff) {
        Path path = new Path();
        path.reset(); // only needed when reusing this path for a new build
        path.moveTo(point[0].x+xOff, point[0].y); // used for first point
        path.lineTo(point[1].x+xOff, point[1].y);
        path.lineTo(point[2].x+xOff, point[2].y);
        path.lineTo(point[3].x+xOff, point[3].y);
        path.lineTo(point[4].x+xOff, point[4].y);
        path.lineTo(point[5].x+xOff, point[5].y);
        // Returning to the first point closes the outline before it is filled.
        path.lineTo(point[0].x+xOff, point[0].y);

        canvas.drawPath(path,seg?foreP:backP);
    }
}
