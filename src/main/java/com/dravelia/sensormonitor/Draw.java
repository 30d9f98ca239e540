package com.dravelia.sensormonitor;

import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * Emulates processing.core.PApplet and processing.javafx.PGraphicsFX2D for the purpose of this program
 */
public class Draw {
  /** Left horizontal alignment for text. */
  public static final int LEFT = 0;
  /** Right horizontal alignment for text. */
  public static final int RIGHT = 1;
  /** Center horizontal alignment for text. */
  public static final int CENTER = 2;

  static final int[] MARGIN = {20, 5, 20, 30};
  /**
   * Colours are {red, green, blue} triples in 0–255.
   */
  static final int[] RED = {255, 0, 0};
  static final int[] RC = {255, 255, 0};// red and green combined colour
  static final int[] BLACK = {0, 0, 0};
  static final int[] ARC = {0, 255, 255};
  static final int[] BLUE = {0, 0, 255};
  static final int[] WHITE = {255, 255, 255};
  static final int[] DARKRED = {120, 0, 0};
  static final int[] DARKBLUE = {0, 0, 120};
  static final int[] PURPLE = {255, 0, 255};
  static final int[] GREEN = {155, 155, 0};
  static final int[] LIGHTGREY = {180, 180, 180};
  static final int[] SILVER = {200, 200, 200};
  static final int[] DARKGREY = {150, 150, 150};// main background
  /**
   * Shares DARKGREY's array, so writing into either changes both.
   */
  static final int[] BGCOLOR = DARKGREY;
  private final GraphicsContext gc;

  Draw(GraphicsContext gc) {
    this.gc = gc;
  }

  public void textSize(double height) {
    gc.setFont(new Font("Helvetica", height));
  }

  void textFont(int font) {
    // TODO: Ignore?
  }

  public void textAlign(int align) {
    if (align == RIGHT) {
      gc.setTextAlign(TextAlignment.RIGHT);
    } else if (align == CENTER) {
      gc.setTextAlign(TextAlignment.CENTER);
    } else if (align == LEFT) {
      gc.setTextAlign(TextAlignment.LEFT);
    }
    // Not sure what to choose here
    gc.setTextBaseline(VPos.CENTER);
  }

  public void fill(int c) {
    fill(c, c, c);
  }

  public void fill(int c1, int c2, int c3) {
    // Color.color needs 0–1, e.g. 51 becomes 0.2. Inputs outside 0–255 make it throw
    // IllegalArgumentException.
    gc.setFill(Color.color(c1 / 255.0, c2 / 255.0, c3 / 255.0));
  }

  public void rect(double x, double y, double w, double h) {
    // Stroke first, so the fill covers the stroke's inner half.
    gc.strokeRect(x, y, w, h);
    gc.fillRect(x, y, w, h);
  }

  public void rect(double x, double y, double w, double h, int r) {
    rect(x, y, w, h);
  }

  public void rect(double x, double y, double w, double h, int topLeft, int topRight, int bottomRight, int bottomLeft) {
    rect(x, y, w, h);
  }

  public void strokeWeight(double weight) {
    gc.setLineWidth(weight);
  }

  public void stroke(int c) {
    stroke(c, c, c);
  }

  public void stroke(int c1, int c2, int c3) {
    gc.setStroke(Color.color(c1 / 255.0, c2 / 255.0, c3 / 255.0));
  }

  public void noFill() {
    gc.setFill(Color.TRANSPARENT);
  }

  public void beginShape() {
    gc.beginPath();
  }

  public void endShape() {
    gc.stroke();
  }

  // The center is given; JavaFX ovals take the top left corner
  public void circle(double x, double y, int d) {
    // 2.0 keeps odd diameters exact: d = 5 gives 2.5.
    double offset = d / 2.0;
    gc.strokeOval(x - offset, y - offset, d, d);
    gc.fillOval(x - offset, y - offset, d, d);
  }

  public void vertex(double x, double y) {
    gc.lineTo(x, y);
  }

  public void noStroke() {
    // A near-zero line width stands in for no stroke
    gc.setLineWidth(0.01);
  }

  public void text(String text, double x, double y) {
    gc.fillText(text, x, y);
  }

  public void line(double x1, double y1, double x2, double y2) {
    // Starts a new path, so stroke() draws only this segment.
    gc.beginPath();
    gc.moveTo(x1, y1);
    gc.lineTo(x2, y2);
    gc.stroke();
  }

  public void moveTo(double x, double y) {
    gc.moveTo(x, y);
  }
}
