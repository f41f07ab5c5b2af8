/*
 * Checks that LinedEditText takes its line colours, vertical padding and vertical-line switch from
 * XML attributes. It lays out two fields and records every line their draw passes emit. The draw
 * helper sizes each field to 400 by 300 pixels and gives it a Canvas whose drawLine only records
 * its arguments. The test therefore asserts on coordinates and paint colours, not on pixels.
 */
package edu.dorrira.ictutils.library.edittext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import edu.dorrira.ictutils.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 14: LinedEditText draws its lines in the colours and padding its attributes give. */
@RunWith(RobolectricTestRunner.class)
public class LinedEditTextTest {

    @Test
    public void eachFieldDrawsItsLinesInItsOwnAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first field asks for red horizontal lines, blue vertical lines and a 12px vertical
        // padding. The second turns vertical lines off, so every line it draws must be horizontal
        // and green.
        LinedEditText notes = new LinedEditText(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.horizontalLineColor, "#ff0000")
                .addAttribute(R.attr.verticalLineColor, "#0000ff")
                .addAttribute(R.attr.verticalLinePadding, "12px").build());
        LinedEditText plain = new LinedEditText(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.horizontalLineColor, "#00ff00")
                .addAttribute(R.attr.verticalLineDisabled, "true").build());

        List<float[]> lines = draw(notes);
        int horizontal = 0;
        List<Float> verticalXs = new ArrayList<>();
        for (float[] line : lines) {
            // A line whose two ends have the same y counts as horizontal. Any other line must be
            // vertical, so the else branch also requires its two x values to match.
            if (line[1] == line[3]) {
                horizontal++;
                assertEquals(Color.RED, (int) line[4]);
            } else {
                assertEquals(line[0], line[2], 0);
                assertEquals(Color.BLUE, (int) line[4]);
                verticalXs.add(line[0]);
            }
        }
        // The horizontal lines must fill at least the visible height. With a line height of 20px
        // this expects max(text lines, 300 / 20 = 15) lines, using integer division.
        assertEquals(Math.max(notes.getLineCount(), 300 / notes.getLineHeight()), horizontal);
        // The two vertical lines sit one padding in from each edge: x = 12 on the left, then x =
        // 400 − 12 = 388 on the right, in that drawing order.
        assertEquals(List.of(12f, 388f), verticalXs);

        lines = draw(plain);
        // Asking for more than one line keeps the loop below from passing on an empty list.
        assertTrue(lines.size() > 1);
        for (float[] line : lines) {
            assertEquals(line[1], line[3], 0);
            assertEquals(Color.GREEN, (int) line[4]);
        }
    }

    /** Lays the field out at 400x300 and draws it; returns its lines as x0, y0, x1, y1, colour. */
    private static List<float[]> draw(LinedEditText field) {
        field.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        field.layout(0, 0, 400, 300);
        final List<float[]> lines = new ArrayList<>();
        // The overridden drawLine keeps lines out of the bitmap; the bitmap only gives the canvas
        // its size.
        field.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                lines.add(new float[] {x0, y0, x1, y1, paint.getColor()});
            }
        });
        return lines;
    }
}
