/*
 * Measures and draws one line of text inside an optional rounded background box, using a Style
 * whose array fields may hold either one value or one value per side or colour channel. draw
 * records the box's position and size, which getWidth, getHeight and mouseIsOver then report, so
 * these always reflect the most recent draw. Text wider than the style's positive maxWidth is
 * shortened and given a trailing ellipsis before layout.
 */
package com.dravelia.sensormonitor.controls;

import com.dravelia.sensormonitor.Draw;

import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * A non-interactive label, drawn with the settings of its style reference.
 */
public class Label {

    private double x;
    private double y;
    private double w;
    private double h;
    private double textX;
    /**
     * This is the box that is actually drawn and hit-tested; it differs from x and y when the text
     * is right or center aligned.
     */
    double extentX;
    double extentY;
    double extentW;
    double extentH;
    double textWidth;
    double textHeight;
    public Style style = new Style();
    String text;

    
    public Label(String text) {
        this.text = text;
    }

    public double getHeight() {
        return h;
    }

    public double getWidth() {
        return w;

    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
    
    public void draw(Draw g2d, double x0, double y0, double height0) {

        x = x0;
        y = y0;
        g2d.textAlign(style.textAlign);
        int[] padding0 = style.padding;
        int[] rounding0 = style.rounding;
        int[] bgColor0 = style.bgColor;

        // A short array is widened from its first entry, so padding {2} becomes {2, 2, 2, 2};
        // index 0 is top, 1 right, 2 bottom and 3 left, as the width, height and text position
        // below use them.
        if (padding0.length < 4) {
            padding0 = new int[] { padding0[0], padding0[0], padding0[0], padding0[0] };
        }
        if (rounding0.length < 4) {
            rounding0 = new int[] { rounding0[0], rounding0[0], rounding0[0], rounding0[0] };
        }
        if (bgColor0.length < 3) {
            bgColor0 = new int[] { bgColor0[0], bgColor0[0], bgColor0[0] };
        }

        int[] textColor0 = style.textColor;
        if (textColor0.length < 3) {
            textColor0 = new int[] { textColor0[0], textColor0[0], textColor0[0] };
        }

        g2d.textSize(height0);

        checkBounds(height0);

        // For example, textWidth 40 and padding {2} give w = 44, and a height of 10 gives h = 14.
        w = textWidth + padding0[1] + padding0[3];
        h = height0 + padding0[0] + padding0[2];

        extentW = w;
        extentH = h;

        // Right, centered, or left-aligned for any other textAlign
        if (style.textAlign == Draw.RIGHT) {
            // Right alignment puts the box's right edge at x: with x = 100 and w = 44 the box
            // starts at 56 and the text anchor sits at 98.
            extentX = x - w;
            extentY = y;
            textX = x - padding0[1];

        } else if (style.textAlign == Draw.CENTER) {
            extentX = x - (w / 2);
            extentY = y;
            textX = x;

        } else {

            extentX = x;
            extentY = y;
            textX = x + padding0[3];
        }

        // A first background entry of -1, the Style default, skips the background box.
        if (bgColor0[0] > -1) {
            g2d.fill(bgColor0[0], bgColor0[1], bgColor0[2]);
            g2d.noStroke();
            g2d.rect(extentX, extentY, extentW, extentH,
                    rounding0[0], rounding0[1], rounding0[2], rounding0[3]);
        }

        g2d.fill(textColor0[0], textColor0[1], textColor0[2]);
        double textY = y + padding0[0] + (textHeight / 2);
        g2d.text(text, textX, textY);
    }

    void checkBounds(double height0) {
        Text textTest = new Text(text);
        textTest.setFont(new Font("Helvetica", height0));
        testBounds(textTest);

        if (style.maxWidth > 0) {
            boolean wasClipped = false;

            // Each pass drops two characters and measures the rest with the ellipsis attached,
            // stopping once it fits or the text is empty; the stored text itself is replaced.
            while (textWidth > style.maxWidth && text.length() > 0) {
                wasClipped = true;
                text = text.substring(0, Math.max(0, text.length() - 2));
                textTest = new Text(text + "...");
                textTest.setFont(new Font("Helvetica", height0));
                testBounds(textTest);
            }

            if (wasClipped) {
                text += "...";
            }

        }
    }

    void testBounds(Text textTest) {
        textWidth = textTest.getBoundsInLocal().getWidth();
        textHeight = textTest.getBoundsInLocal().getHeight();
    }

    public boolean mouseIsOver(double mouseX, double mouseY) {

        return mouseX >= extentX && mouseX <= extentX + extentW
                && mouseY >= extentY && mouseY <= extentY + extentH;
    }
    
}
