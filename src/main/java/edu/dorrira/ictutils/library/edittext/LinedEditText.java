/*
 * Draws notebook-style ruled lines behind the text of an editable field, with optional vertical
 * margin lines. The constructor reads two colours, a disable flag and a padding from XML
 * attributes into two stroke paints. onDraw paints the lines first and then hands over to the
 * normal text drawing.
 */
package edu.dorrira.ictutils.library.edittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import edu.dorrira.ictutils.R;

/**
 * A {@link EditText} with horizontal line and optional vertical lines.
 */
public class LinedEditText extends EditText {

    /**
     * Scratch rectangle shared by all instances; onDraw only passes it as an output argument to
     * getLineBounds.
     */
    private static Rect bounds = new Rect();

    private Paint horizontalLinePaint;
    private Paint verticalLinePaint;

    private boolean mVerticalLinesEnabled;
    private int mPaddingPx;

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinedEditText);
        final int horizontalLineColor = a.getColor(R.styleable.LinedEditText_horizontalLineColor, Color.BLACK);
        final int verticalLineColor = a.getColor(R.styleable.LinedEditText_verticalLineColor, Color.BLACK);
        // The attribute disables the lines, so it is inverted here; when it is absent, vertical
        // lines are drawn.
        mVerticalLinesEnabled = !a.getBoolean(R.styleable.LinedEditText_verticalLineDisabled, false);
        // Inset of each vertical line from its side, falling back to 10 raw pixels.
        mPaddingPx = a.getDimensionPixelSize(R.styleable.LinedEditText_verticalLinePadding, 10);
        a.recycle();

        horizontalLinePaint = new Paint();
        horizontalLinePaint.setColor(horizontalLineColor);
        horizontalLinePaint.setStyle(Paint.Style.STROKE);

        verticalLinePaint = new Paint();
        verticalLinePaint.setColor(verticalLineColor);
        verticalLinePaint.setStyle(Paint.Style.STROKE);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Baseline of the first line; each further rule sits one line height below it.
        final int extraOffset = getLineBounds(0, bounds);
        final int lineHeight = getLineHeight();
        // Rules enough lines to fill the view even when the text is short; a height of 400 with a
        // line height of 40 gives 10 rules for two lines of text.
        final int count = Math.max(getLineCount(), getHeight() / lineHeight);
        for (int i = 0; i < count; ++i) {
            int offset = extraOffset + i * lineHeight;
            canvas.drawLine(0, offset, canvas.getWidth(), offset, horizontalLinePaint);
        }
        if (mVerticalLinesEnabled) {
            canvas.drawLine(mPaddingPx, count * lineHeight + lineHeight, mPaddingPx, 0, verticalLinePaint);
            canvas.drawLine(canvas.getWidth() - mPaddingPx, count * lineHeight + lineHeight, canvas.getWidth() - mPaddingPx, 0, verticalLinePaint);
        }
        // Text is drawn last so that it sits on top of the lines.
        super.onDraw(canvas);
    }
}
