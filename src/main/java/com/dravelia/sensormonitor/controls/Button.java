/*
 * Draws a text button by building a fresh Label on each draw call that shares this button's Style,
 * then outlining that label's box in a lighter stroke while the mouse is inside it. The button's
 * position, size and hit testing all come from that most recent label.
 */
package com.dravelia.sensormonitor.controls;

import com.dravelia.sensormonitor.Draw;

/**
 * A button drawn as a label, outlined when the mouse is over it. The label it draws
 * shares this button's style reference.
 */
public class Button {

    double x;
    double y;
    double w;
    double h;
    String label;

    public Style style = new Style();
    Label labelControl;

    public Button(String label) {
        this.label = label;
    }

    public void draw(Draw g2d, double mouseX, double mouseY, double left0, double top0, double height0) {

        // Because the label is rebuilt here, mouseIsOver throws a NullPointerException until draw
        // has run at least once.
        labelControl = new Label(label);
        labelControl.style = style;
        labelControl.draw(g2d, left0, top0, height0);

        x = left0;
        y = top0;
        w = labelControl.getWidth();
        h = labelControl.getHeight();

        g2d.noFill();
        g2d.stroke(100);
        g2d.strokeWeight(1);

        if (mouseIsOver(mouseX, mouseY)) {
            g2d.stroke(180);
            g2d.noFill();
            // The outline sits one pixel outside the label's box on every side.
            g2d.rect(labelControl.extentX - 1, labelControl.extentY - 1,
                    labelControl.extentW + 2, labelControl.extentH + 2);
        }
    }

    public boolean mouseIsOver(double mouseX, double mouseY) {
        return labelControl.mouseIsOver(mouseX, mouseY);
    }

    public double getWidth() {
        return w;

    }

    public double getHeight() {
        return h;

    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

}
