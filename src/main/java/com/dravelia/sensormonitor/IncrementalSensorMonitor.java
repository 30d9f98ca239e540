/*
 * Builds the monitor window: a tab bar of data fields and a point-count label on top, two stacked
 * image layers in the middle, and logging and product options in the footer. A background Service
 * draws the sensor graph onto an off-screen canvas. On every pulse, an AnimationTimer on the FX
 * thread copies that canvas and a freshly drawn annotation canvas into the two layers. The two
 * sides take turns through one lock and its rendered condition. Mouse, key and tab events only
 * change the shared CurrentState and zoom fields that the next draw reads, and a Timer polls ports
 * every two seconds.
 */
package com.dravelia.sensormonitor;

import com.dravelia.desktop.StreamLogPump;
import com.dravelia.printer.LabelPrinter;
import com.dravelia.printer.PrinterCallback;
import com.dravelia.sensor.CurrentState;
import com.dravelia.sensordata.DataValues;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javafx.animation.AnimationTimer;
import javafx.collections.FXCollections;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Background;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives print requests from frames through action and printer output through console; most
 * other methods use frames and the controls that start creates, so start must run first.
 */
public class IncrementalSensorMonitor implements PrinterCallback, ActionCallback {

  private static final Logger LOG = LoggerFactory.getLogger(IncrementalSensorMonitor.class);

  /**
   * Snapshot targets for the graph and annotation canvases, reused across pulses and replaced
   * together only when the canvas size changes.
   */
  private WritableImage image1, image2;
  private ImagePane imagePane;
  private ImagePane imagePaneAnnotations;

  /**
   * Held by drawGraphs while it draws; the FX pulse copies the canvas only when its tryLock wins,
   * which happens while the drawer waits on rendered.
   */
  private final Lock lock = new ReentrantLock();
  private final Condition rendered = lock.newCondition();

  private final ShapeService shapeService = new ShapeService();
  private final CurrentState state = new CurrentState();

  private Label lShowSize;

  private Label fileLocation;
  private CheckBox cbLogToFile;
  private CheckBox cbResetOnConnect;
  private CheckBox cbAutoUpgrade;

  private Tab maxTab;
  private ComboBox<String> expect;

  private TestFrames frames;

  private CanvasRedrawHandler canvasRedrawHandler;

  /**
   * Drag rectangle in image coordinates; -1 in all four means no rectangle. Width and height go
   * negative when dragging up or left, e.g. from (200,150) to (120,100) gives -80 by -50.
   */
  private double newZoomX = -1;
  private double newZoomY = -1;
  private double newZoomW = -1;
  private double newZoomH = -1;

  /**
   * Last position from a plain mouse move, used as the drag origin and passed to every draw call.
   */
  private double mouseX = 0;
  private double mouseY = 0;

  /**
   * Set by a drag so that the click following its release is ignored.
   */
  private boolean cancelClick = false;
  private Timer timer;

  /**
   * Builds the scene and begins redraw, history loading and port polling; frames is created after
   * the stage is shown and before checkFiles and setupPortTimer, both of which call into it.
   */
  public void start(Stage primaryStage) throws Exception {
    primaryStage.setTitle("DraveLia Sensor Monitor");

    primaryStage.setOnHidden(e -> shutdown());

    canvasRedrawHandler = new CanvasRedrawHandler();
    canvasRedrawHandler.start();

    imagePane = new ImagePane();
    imagePaneAnnotations = new ImagePane();

    // Stack to hold the two images (which are just the sensor lines graph, and the graph annotations)
    StackPane stack = new StackPane(imagePane, imagePaneAnnotations);

    BorderPane root = new BorderPane(stack);
    root.setPrefHeight(800);
    root.setBottom(getFooter(primaryStage));
    root.setTop(getTop());

    Scene scene = new Scene(root);

    primaryStage.setScene(scene);
    primaryStage.show();

    frames = new TestFrames(state, this);

    // Only the top layer receives mouse input; picking on bounds lets transparent pixels of the
    // annotation image still catch events.
    imagePaneAnnotations.getImageView().setPickOnBounds(true);
    setMouseEvents(imagePaneAnnotations.getImageView());

    // Digit keys set the share of points shown; see setShowSize for the mapping.
    scene.setOnKeyReleased(ke -> {
      String text = ke.getText();
      if (Utils.isNumeric(text)) {
        setShowSize(Integer.parseInt(text));
      }
    });

    // Each listed key flips its flag in state on every press, so pressing it again restores the
    // previous setting.
    scene.setOnKeyPressed(ke -> {
      if (ke.getCode() == KeyCode.SHIFT) {
        state.isShift = !state.isShift;
      }
      if (ke.getCode() == KeyCode.R) {
        state.isR = !state.isR;
      }
      if (ke.getCode() == KeyCode.A) {
        state.isA = !state.isA;
      }
      if (ke.getCode() == KeyCode.B) {
        state.isB = !state.isB;
      }
      if (ke.getCode() == KeyCode.L) {
        state.isLive = !state.isLive;
      }
      if (ke.getCode() == KeyCode.M) {
        state.isMedian = !state.isMedian;
      }
    });

    // Starts at 100% shown, loads history from the saved folder and polls ports once right away,
    // before the timer repeats it.
    setShowSize(0);
    checkFiles();
    setupPortTimer();
  }

  private Node getFooter(Stage stage) {

    cbLogToFile = new CheckBox("Log to file");
    cbLogToFile.setSelected(!Options.isNoLogToFile());
    // Checking the box while no folder is saved (getUserFolder returns the prompt text) opens the
    // folder chooser, which decides the final checked state; otherwise the choice is stored
    // directly.
    cbLogToFile.setOnAction(event -> {
      if (cbLogToFile.isSelected()) {
          if (Options.SELECT_FOLDER_MESSAGE.equals(Options.getUserFolder())) {
            configureFolderLocation(stage);
          } else {
            Options.setNoLogToFile(false);
          }
      } else {
        Options.setNoLogToFile(true);
      }
    });

    cbResetOnConnect = new CheckBox("Reset On Connect");
    cbResetOnConnect.setSelected(Options.isResetOnConnect());
    cbResetOnConnect.setOnAction(event -> Options.setResetOnConnect(cbResetOnConnect.isSelected()));
    cbResetOnConnect.setPadding(new Insets(0, 0, 0, 10));

    cbAutoUpgrade = new CheckBox("Auto Upgrade");
    cbAutoUpgrade.setSelected(Options.isAutoUpgrade());
    cbAutoUpgrade.setOnAction(event -> Options.setAutoUpgrade(cbAutoUpgrade.isSelected()));
    cbAutoUpgrade.setPadding(new Insets(0, 0, 0, 10));

    fileLocation = new Label();
    fileLocation.setPadding(new Insets(10, 10, 10, 10));
    fileLocation.setText(Options.getUserFolder());
    // The folder label doubles as the control for changing the log folder.
    fileLocation.setOnMouseClicked(event -> configureFolderLocation(stage));

    HBox footer = new HBox();
    footer.setAlignment(Pos.CENTER_LEFT);
    footer.setPadding(new Insets(0, 10, 0, 10));

    Region filler = new Region();
    HBox.setHgrow(filler, Priority.ALWAYS);

    // The selection is the product type that every print request must match, and it is passed to
    // each draw call.
    String[] products = {"Expect", "PA-I", "PA-II", "PA-II-SD"};
    expect = new ComboBox<>(FXCollections.observableArrayList(products));
    expect.getSelectionModel().selectFirst();

    footer.getChildren().addAll(cbLogToFile, fileLocation, filler, expect, cbAutoUpgrade, cbResetOnConnect);

    cbResetOnConnect.setAlignment(Pos.CENTER_RIGHT);

    return footer;
  }

  private Node getTop() {
    TabPane tabPane = new TabPane();
    tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

    // Each data field gives its id at index 0 and its tab title at index 1; the tab matching
    // state.parameterName starts selected.
    for (String[] s : DataValues.getDataFields()) {
      Tab tab1 = new Tab(s[1]);
      tab1.setId(s[0]);
      tabPane.getTabs().add(tab1);
      if (this.state.parameterName.equals(s[0])) {
        tabPane.getSelectionModel().select(tab1);
      }
    }

    // Pseudo-tab that toggles maximize instead of selecting a field; setUI keeps its arrow in step
    // with state.maximize on each pulse.
    maxTab = new Tab("^");
    maxTab.setId("MAX");

    tabPane.getTabs().add(maxTab);

    lShowSize = new Label();
    lShowSize.setText(state.showSize + " points");
    lShowSize.setFont(new Font("Helvetica", 18));
    lShowSize.setTextFill(Color.color(Draw.GREEN[0] / 255., Draw.GREEN[1] / 255., Draw.GREEN[2] / 255.));
    lShowSize.setBackground(Background.EMPTY);

    // Clicking the label opens a web page whose ids parameter is the URL-encoded list from
    // frames.getMacList(); failures are only logged.
    lShowSize.setOnMouseClicked(event -> {
      try {
        String url = "https://www.dravelia.com/averages?ids=" + URLEncoder.encode(Utils.listToString(frames.getMacList()), "US-ASCII");
        Utils.openLink(url);
      } catch (Exception e) {
        if (LOG.isErrorEnabled()) {
          LOG.error(e.getMessage(), e);
        }
      }


    });

	  var h = new HBox(tabPane, lShowSize);
    h.setStyle("-fx-background-color: -fx-outer-border, -fx-inner-border-bottomup, -fx-body-color-bottomup;");
    h.setAlignment(Pos.BOTTOM_LEFT);

    tabPane.getSelectionModel().selectedItemProperty().addListener(
        (ov, oldTab, newTab) -> {
          String id = newTab.getId();
          // Selecting the MAX tab flips maximize and reselects the previous tab, so it never stays
          // selected; that reselection runs this listener again for the old tab, which resets the
          // view.
          if ("MAX".equals(id)) {
            state.maximize = !state.maximize;

            tabPane.getSelectionModel().select(oldTab);
          } else {
            state.parameterName = newTab.getId();
            this.resetView(false);
          }
        }
    );

    return h;
  }

  /**
   * Stops redraw pulses and port polling before shutting frames down, and clears frames so that
   * bringToTop can rebuild the window with start.
   */
  void shutdown() {
    canvasRedrawHandler.stop();
    canvasRedrawHandler = null;
    timer.cancel();
    timer = null;
    frames.shutdown();
    frames = null;
  }

  int getWidth() {
    return 800;
  }

  int getHeight() {
    return 600;
  }

  /**
   * Cancelling the chooser turns logging off and removes the saved folder; choosing one turns
   * logging on, shuts frames down and reloads history from the new folder.
   */
  void configureFolderLocation(Stage stage) {

    var chooser = new DirectoryChooser();
    File folder = chooser.showDialog(stage);

    if (folder == null) {
      fileLocation.setText(Options.SELECT_FOLDER_MESSAGE);
      Options.setNoLogToFile(true);
      Options.setUserFolder(null);
      cbLogToFile.setSelected(false);
    } else {
      String customFolder = folder.getPath();
      fileLocation.setText(customFolder);
      Options.setNoLogToFile(false);
      Options.setUserFolder(customFolder);
      cbLogToFile.setSelected(true);

      frames.shutdown();

      checkFiles();
    }
  }

  void setShowSize(int number) {
    // Key 0 means 100%, and any other digit n means n times 10, e.g. key 5 gives 50.
    state.showSize = number == 0 ? 100 : number * 10;
    lShowSize.setText(state.showSize + "% of points");
  }

  void resetView(boolean resetX) {
    state.resetView = true;
  }

  @Override
  public void action(TestFrame frame, int action) {
    if (!frame.sensor.sensorProperties.getType().equals(expect.getSelectionModel().getSelectedItem())) {
      frame.setButtonActionText("Cannot print unexpected");
      LOG.error("Cannot print, expected is not correct");
      return;
    }

    if (action == 1) {
      LabelPrinter.print1(frame.sensor.sensorProperties, this);
      LabelPrinter.print2(frame.sensor.sensorProperties, this);
    } else if (action == 3) {
      LabelPrinter.print2(frame.sensor.sensorProperties, this);
    }
  }

  @Override
  public void console(String message, StreamLogPump.StreamType type) {
    // Printer output on the error stream is logged as an error, everything else as info.
    if (type == StreamLogPump.StreamType.ERROR) {
      LOG.error(message);
    } else {
      LOG.info(message);
    }
  }

  private void checkFiles() {
    try {
      // Each file found one level deep under the user folder is added to frames as history; if the
      // walk fails, the error is only logged.
      Set<String> set = PaFileUtils.listFilesUsingFileWalk(Options.getUserFolder(), 1);
      for (String s : set) {
        frames.addHistory(s);
      }
    } catch (IOException e) {
      LOG.info(e.getMessage());
    }
  }

  void setMouseEvents(ImageView imageView) {

    // The first drag event starts a zoom from the last hover position and asks frames which index
    // it falls on; later events only update the rectangle size.
    imageView.setOnMouseDragged(event -> {
      cancelClick = true;
      if (state.zooming) {
        newZoomW = event.getX() - newZoomX;
        newZoomH = event.getY() - newZoomY;
      } else {
        state.zooming = true;
        newZoomX = mouseX;
        newZoomY = mouseY;

        state.zoomIndex = frames.mouseStartDrag(newZoomX, newZoomY);
      }
    });

    imageView.setOnMouseClicked(event -> {
      // A click that arrives right after a drag is swallowed once.
      if (cancelClick) {
        cancelClick = false;
        return;
      }

      // While zoomed, a click only leaves zoom mode; otherwise it goes to frames, which returns
      // the new selected frame.
      if (state.zoomed) {
        state.zoomed = false;
        newZoomX = -1;
        newZoomY = -1;
        newZoomW = -1;
        newZoomH = -1;
        return;
      }

      state.selectedFrame = frames.mouseClicked(state.selectedFrame, event.getX(), event.getY(), event.getButton());
    });

    imageView.setOnMouseReleased(event -> {
      // Release hands the finished rectangle to frames and resets all zoom fields to their -1
      // values.
      if (state.zooming) {
        state.zooming = false;
        frames.setNewZoom(state.zoomIndex, newZoomX, newZoomY, newZoomW, newZoomH);

        state.zoomIndex = -1;
        newZoomX = -1;
        newZoomY = -1;
        newZoomW = -1;
        newZoomH = -1;
      }
    });

    imageView.setOnMouseMoved(event -> {
      mouseX = event.getX();
      mouseY = event.getY();
    });
  }

  /**
   * Polls once right away, then every 2 seconds after a 2-second delay, on the Timer's own thread
   * rather than the FX thread.
   */
  void setupPortTimer() {
    checkPorts(System.currentTimeMillis());
    timer = new Timer();
    TimerTask myTask = new TimerTask() {
      public void run() {
        checkPorts(System.currentTimeMillis());
      }
    };
    timer.schedule(myTask, 2_000L, 2_000L);
  }

  void checkPorts(long now) {
    frames.searchPorts();
  }

  private class ShapeService extends Service<Void> {

    private final Canvas canvas1; // draw the bulk of the graph
    private final Canvas canvas2; // draw the annotations on top of the first canvas

    /**
     * Current canvas size, written by drawGraphs and read by the FX pulse to size the snapshot
     * images; while either is 0, no snapshots are taken.
     */
    public int width = 0;
    public int height = 0;

    public ShapeService() {
      canvas1 = new Canvas(width, height);
      canvas2 = new Canvas(width, height);
    }

    public void setSize(int width, int height) {
      this.width = width;
      this.height = height;

      canvas1.setWidth(width);
      canvas1.setHeight(height);

      canvas2.setWidth(width);
      canvas2.setHeight(height);
    }

    @Override
    protected Task<Void> createTask() {
      // Each run draws on the service's worker thread, so drawGraphs coordinates with the FX pulse
      // through the lock.
      return new Task<>() {
        @Override
        protected Void call() throws Exception { // Canvas1 is just the sensor lines
          drawGraphs(canvas1.getGraphicsContext2D());
          return null;
        }
      };
    }

    private void drawAnnotations(GraphicsContext gc) throws InterruptedException { // canvas2 is drawn over canvas1
      if (getState((Stage) imagePane.getScene().getWindow()) == WindowState.MINIMIZED) { // if window is minimized do nothing
        return;
      }
      Draw draw = new Draw(gc);
      // The annotation canvas is redrawn from scratch on every pulse, so it is cleared first.
      gc.clearRect(0, 0, gc.getCanvas().getWidth(), gc.getCanvas().getHeight());

      frames.drawNotations(draw, mouseX, mouseY, expect.getSelectionModel().getSelectedItem()); // now draw the frame notations

      if (state.zooming) { // if a zoom is occuring (mousedown) this is just a box to show what you are zooming but not yet what's zoomed
        draw.strokeWeight(1);
        draw.stroke(180);
        draw.noFill();
        draw.rect(newZoomX, newZoomY, newZoomW, newZoomH, 1);
      }
    }

    WindowState getState(Stage window) {
      boolean isMaximized = window.isMaximized();
      boolean isMinimized = window.isIconified();

      WindowState result;
      if (isMaximized && isMinimized) { // both true implies tray
        // With both flags set, an X position at or below -32000 counts as minimized, otherwise as
        // maximized.
        result = window.getX() <= -32_000 ? WindowState.MINIMIZED : WindowState.MAXIMIZED;
      } else if (isMaximized) { // just maximized
        result = WindowState.MAXIMIZED;
      } else if (isMinimized) { // just minimized
        result = WindowState.MINIMIZED;
      } else { // neither implies "normal" size and position
        result = WindowState.NORMAL;
      }

      return result;
    }

    // Draws each frame, waiting for the redraw handler to signal between frames
    private void drawGraphs(GraphicsContext gc) throws InterruptedException { // canvas1 is just the sensor lines
      if (getState((Stage) imagePane.getScene().getWindow()) == WindowState.MINIMIZED) { // if window is minimized do nothing
        return;
      }

      // Held for the whole draw; await below releases it while waiting, letting the FX pulse take
      // it, copy the canvas and signal.
      lock.lock();

      try {

        double width = imagePane.getW();
        double height = imagePane.getH();

        // Resizing the canvases to the pane here also updates width and height, which setupImages
        // reads.
        shapeService.setSize((int) width, (int) height);
        Draw draw = new Draw(gc);

        // With no frames, the canvas is only filled with the background colour and nothing waits,
        // so the task ends and a new one starts on the next pulse.
        if (frames.getFrameCount() == 0) {
          draw.fill(Draw.BGCOLOR[0], Draw.BGCOLOR[1], Draw.BGCOLOR[2]);
          draw.rect(0, 0, width, height);
        } else {

          // drawFrames is called frames.getFrameCount() times, each call followed by a wait until
          // the FX pulse has copied the canvas and signalled.
          for (int frameId = 0; frameId < frames.getFrameCount(); ++frameId) {

            frames.drawFrames(draw, mouseX, mouseY, width, height, expect.getSelectionModel().getSelectedItem());

            rendered.await();
          }
        }
      } catch (Exception e) {
        if (LOG.isErrorEnabled()) {
          LOG.error(e.getMessage(), e);
        }
      } finally {
        lock.unlock();
      }
    }
  }

  private class CanvasRedrawHandler extends AnimationTimer {
    @Override
    public void handle(long now) {
      if (!shapeService.isRunning()) { // kick off a service to redraw canvas every 1/60th of a second.
        // A finished Service must be reset before it can start again.
        shapeService.reset();
        shapeService.start();
      }

      // tryLock keeps the FX thread from blocking; it wins only while the drawer waits on rendered
      // or holds no lock, and the copy is skipped otherwise.
      if (lock.tryLock()) {

        setUI();

        if (shapeService.width > 0 && shapeService.height > 0) {
          setupImages();
          setImages();
        }

        // Wakes the drawer for its next draw; signalling with no waiter has no effect.
        rendered.signal();

        lock.unlock();
      }
    }

    private void setImages() {
      // The graph canvas is copied with default snapshot parameters into the reused image.
      shapeService.canvas1.snapshot(null, image1);
      imagePane.getImageView().setImage(image1);

      try {
        // Annotations are drawn here on the FX thread, not by the service, so they follow the
        // mouse on every pulse.
        shapeService.drawAnnotations(shapeService.canvas2.getGraphicsContext2D());

        SnapshotParameters params = new SnapshotParameters();
        // A transparent fill lets the graph layer show through the parts of the annotation image
        // left empty.
        params.setFill(Color.TRANSPARENT);
        shapeService.canvas2.snapshot(params, image2);
        imagePaneAnnotations.getImageView().setImage(image2);
      } catch (Exception e) {
        if (LOG.isErrorEnabled()) {
          LOG.error(e.getMessage(), e);
        }
      }
    }

    private void setupImages() {
      // Only image1 is compared because both images are always replaced together at the same size.
      if (image1 == null || image1.getWidth() != shapeService.width || image1.getHeight() != shapeService.height) {
        image1 = new WritableImage(shapeService.width, shapeService.height);
        image2 = new WritableImage(shapeService.width, shapeService.height);
      }
    }

    private void setUI() {
      // The hand cursor shows while frames reports the pointer over a button.
      if (frames.checkButtons(mouseX, mouseY)) {
        imagePaneAnnotations.getImageView().getScene().getRoot().setCursor(Cursor.HAND);
      } else {
        imagePaneAnnotations.getImageView().getScene().getRoot().setCursor(Cursor.DEFAULT);
      }

      if (state.maximize) {
        maxTab.setText("^");
      } else {
        maxTab.setText("v");
      }
    }
  }

  /**
   * Rebuilds the window only when frames is null, that is after shutdown or before the first
   * start; otherwise it does nothing.
   */
  public void bringToTop(Stage stage) throws Exception {
    if (frames == null) {
      start(stage);
    }
  }
}
