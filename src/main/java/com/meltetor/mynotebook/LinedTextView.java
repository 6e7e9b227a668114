/*
 * A read-only text view ruled like a notebook page, with the same drawing as LinedEditText. The
 * constructor picks the line and margin colours from "notebookStyle". onDraw draws a line under
 * each text line, continues the lines to the view's height, adds two vertical margin lines only
 * for style "0", and then draws the text over them.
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
import android.widget.TextView;

public class LinedTextView extends TextView {
	
	private Rect mRect;
    private Paint linePaint;
    private Paint rulerPaint;
    private SharedPreferences preferences; 

    // we need this constructor for LayoutInflater
    public LinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mRect = new Rect();
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        
        rulerPaint = new Paint();
        rulerPaint.setStyle(Paint.Style.STROKE);
        
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Style "2" makes both paints transparent; a value other than "0", "1" or "2" keeps the
        // default paint colour.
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
            // One pixel below the baseline of the last text line, the point where the extra lines
            // start.
            lineHeight = baseline + 1;
            // Draw a line
            canvas.drawLine(r.left-getPaddingLeft(), baseline + 1, r.right+getPaddingRight(), baseline + 1, paint);
        }

        
        // For example, with the last line ending at 61, a line height of 45 and a view height of
        // 150, lines are added at 106 and 151.
        while (lineHeight < height) {
            lineHeight += this.getLineHeight();
            canvas.drawLine(r.left-getPaddingLeft(), lineHeight, r.right+getPaddingRight(), lineHeight, paint);
        }
        
        if(preferences.getString("notebookStyle", "0").equals("0")){
        	paint = rulerPaint;
        
		    //Ruler
		    
		    float startX = (float) (getPaddingLeft() * 0.48);
		    // For a left padding of 40, the margin lines are at x = 19.2 and 31.2.
		    float startX2 = (float) (getPaddingLeft() * 0.78);
		    
		    // The margin lines span the whole canvas unless the ruled lines reach that far; in
		    // that case they stop at the last line plus the padding.
		    if(canvas.getHeight() > lineHeight){
			    canvas.drawLine(startX,  0, startX, canvas.getHeight() , paint);
			    canvas.drawLine(startX2,  0, startX2, canvas.getHeight() , paint);        
		    }else{
			    canvas.drawLine(startX,  0, startX, (this.getPaddingBottom()+lineHeight+this.getPaddingTop()) , paint);
			    canvas.drawLine(startX2,  0, startX2, (this.getPaddingBottom()+lineHeight+this.getPaddingTop()) , paint);        
		    }
        
        }
        
        
        // Finally draw the text
        canvas.save();
        // Called last so the text lies over the lines.
        super.onDraw(canvas);
        canvas.restore();
    }

}
