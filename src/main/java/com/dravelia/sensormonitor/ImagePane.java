package com.dravelia.sensormonitor;

import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;

/**
 * Shows one canvas snapshot of the monitor. The image view is left out of the layout, so the pane
 * takes the size the window gives it and the drawing follows that size.
 */
public class ImagePane extends Pane {

  private final ImageView imageView = new ImageView();

  public ImagePane() {
    imageView.setManaged(false);
    getChildren().add(imageView);
  }

  public ImageView getImageView() {
    return imageView;
  }

  public double getW() {
    return getWidth();
  }

  public double getH() {
    return getHeight();
  }
}
