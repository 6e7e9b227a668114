/*
 * An editable text field drawn as a notebook page. Under the text it draws a horizontal line below
 * each text line, continues them to the bottom of the view, and for style "0" adds two vertical
 * margin lines. The colours are chosen once in the constructor from the "notebookStyle"
 * preference, while onDraw reads that preference again to decide on the margin lines.
 */
package com.meltetor.mynotebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.EditText;

public class LinedEditText extends EditText {
	
	private Rect mRect;
    private Paint linePaint;
    private Paint rulerPaint;

    private SharedPreferences preferences; 
    
    // we need this constructor for LayoutInflater
    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mRect = new Rect();
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        
        rulerPaint = new Paint();
        rulerPaint.setStyle(Paint.Style.STROKE);
        
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Styles "0" and "1" give visible colours and "2" makes both paints transparent; any other
        // value leaves both paints at their default colour.
        if(preferences.getString("notebookStyle", "0").equals("0")){
	        linePaint.setColor( 0xFFC1B086);
	        rulerPaint.setColor( 0xFFD1B085);
	        
        }else if(preferences.getString("notebookStyle", "0").equals("1")){
        	linePaint.setColor( 0xFF6DABE4);
        	rulerPaint.setColor( 0xFF6DABE4);
        }else if(preferences.getString("notebookStyle", "0").equals("2")){
        	linePaint.setColor(Color.TRANSPARENT);
        	rulerPaint.setColor(Color.TRANSPARENT);
        }
        
        // Multiplying the line spacing by 1.5 also widens the gap between the ruled lines.
        this.setLineSpacing(0, 1.5f);
    }

    // Draws the notebook lines and the ruler under the text
    @Override
    protected void onDraw(Canvas canvas) {

        int lineCount = getLineCount();

        // Default height of the lines.
		int lineHeight = 0;
        int height = this.getHeight();
        Rect r = mRect;
        Paint paint = linePaint;
        int baseline;

        // for every line
        for (int i = 0; i < lineCount; i++) {
            // Get the bounds of the line
            baseline = getLineBounds(i, r);
            // Keeps the y of the last ruled line so that the loop below continues from it.
            lineHeight = baseline + 1;
            // Draw a line
            canvas.drawLine(r.left-getPaddingLeft(), baseline + 1, r.right+getPaddingRight(), baseline + 1, paint);
        }

        // Rules more lines one line height apart until it passes the view height. With the last
        // baseline at 40, a line height of 30 and a height of 100, it draws at 71 and 101.
        while (lineHeight < height) {
            lineHeight += this.getLineHeight();
            canvas.drawLine(r.left-getPaddingLeft(), lineHeight, r.right+getPaddingRight(), lineHeight, paint);
        }
        
        
        if(preferences.getString("notebookStyle", "0").equals("0")){
	        paint = rulerPaint;
	        
	        // Ruler
	        
	        float startX = (float) (getPaddingLeft() * 0.48);
	        // The margin lines sit at 48% and 78% of the left padding, for example at x = 24 and
	        // 39 for a padding of 50.
	        float startX2 = (float) (getPaddingLeft() * 0.78);
	        
	        if(canvas.getHeight() > lineHeight){
		        canvas.drawLine(startX,  0, startX, canvas.getHeight() , paint);
		        canvas.drawLine(startX2,  0, startX2, canvas.getHeight() , paint);        
	        }else{
		        // When the ruled lines reach the canvas height or beyond, the margin lines end at
		        // the last ruled line plus the top and bottom padding.
		        canvas.drawLine(startX,  0, startX, (this.getPaddingBottom()+lineHeight+this.getPaddingTop()) , paint);
		        canvas.drawLine(startX2,  0, startX2, (this.getPaddingBottom()+lineHeight+this.getPaddingTop()) , paint);        
	        }
	        
        }
                
        // Finally draw the EditText
        canvas.save();
        // The text is drawn after the lines so that it appears on top of them.
        super.onDraw(canvas);
        canvas.restore();
    }

}
