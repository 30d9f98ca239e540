/*
 * A JavaFX window that shows a colour-coded console of serial and tool output, with controls to
 * pick a port and a flash action, connect, flash, copy or clear the console, and open other tool
 * windows. Device output arrives through data() as single characters, and log(char) merges runs of
 * one stream type into one Text node. Whole messages go through log(String). Every change to the
 * console or status bar is posted with Platform.runLater, so callbacks from other threads reach
 * the scene graph only on the FX thread. The shared scroll flag, set by the user-scroll filter,
 * decides whether new output keeps the view pinned to the bottom.
 */
package com.dravelia.desktop;

import com.dravelia.printer.SensorLabelPrinter;
import com.dravelia.sensordata.DataMerger;
import com.dravelia.sensormonitor.IncrementalSensorMonitor;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.StatusBar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DraveLiaGui extends Application implements GuiCallback, DataCallback {
    private final static Logger LOG = LoggerFactory.getLogger(DraveLiaGui.class);

    /**
     * True while the console follows new output. It is only read and written inside runnables or
     * handlers on the FX thread: the user-scroll filter in getCenter sets it, and the log methods
     * and setScroll read it.
     */
    boolean scroll = true;
    private TextFlow textFlow;
    private ScrollPane scrollPane;
    private ComboBox<String> comboBox;
    private ComboBox<String> comboBoxFirmware;
    private Button flash;
    private Button connect;
    private StatusBar statusBar;
    private VBox box;
    private TextArea textarea;
    /**
     * Both stay null until a file is picked through the chooser. doFirmwareFlash compares the
     * selected action with customFile to decide whether to flash from customFolder.
     */
    private String customFolder = null;
    private String customFile = null;

    /**
     * Written by log(String) on the calling thread and read by log(char), so it is volatile.
     * Starting at OTHER means the first character of any other type begins a new line.
     */
    private volatile StreamLogPump.StreamType lastLogType = StreamLogPump.StreamType.OTHER;

    /**
     * The constructor receives this window twice, once for each of the two callback interfaces
     * this class implements.
     */
    private final FlashTools flashTools = new FlashTools(this, this);
    private final UpdateManager updateManager = new UpdateManager(this);
    /**
     * Null until Monitor is first pressed, and set back to null if starting it throws, so the next
     * press tries again.
     */
    private IncrementalSensorMonitor incrementalSensorMonitor;

    // Appends the character to the last text node while the stream type stays the same
    public void log(final char line, final StreamLogPump.StreamType type) {
        // A change of type sends the character through log(String) with a leading newline, which
        // also records the new type. For example, DATA characters followed by an INFO 'x' give a
        // new INFO node "\nx", and later INFO characters merge into it.
        if (lastLogType != type) {
            log("\n" + line, type);
            return;
        }
        // Posted so the text flow is touched only on the FX application thread, whatever thread
        // delivers the character.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Characters of one type are merged into the last child, so a long serial stream
                // stays a small number of nodes. A node of another type queued meanwhile gets a
                // new node instead.
                if (textFlow.getChildren().size() > 0
                        && textFlow.getChildren().get(textFlow.getChildren().size() - 1).getUserData() == type) {
                    Text t = (Text) textFlow.getChildren().get(textFlow.getChildren().size() - 1);
                    t.setText(t.getText() + line);
                } else {
                    textFlow.getChildren().add(getText(String.valueOf(line), type));
                }
                // Skipped while the user has scrolled up, so reading earlier output is not
                // interrupted.
                if (scroll) {
                    setScroll();
                }
            }
        });
    }

    public void log(String line, StreamLogPump.StreamType type) {
        // Recorded at once on the calling thread, before the node is queued, so a following
        // log(char) of the same type merges instead of starting a new line.
        lastLogType = type;
        // The node is built off the FX thread. This is allowed because it is not attached to a
        // scene until the runnable adds it.
        final Text textNode = getText(line, type);
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                textFlow.getChildren().add(textNode);
                if (scroll) {
                    setScroll();
                }
            }
        });
    }

    private void setScroll() {
        // Queued as another runnable, so it runs after the runnable that added the node has
        // finished. The flag is checked again because a user scroll may have cleared it in
        // between.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (scroll) {
                    scrollPane.setVvalue(1.0);
                }
            }
        });
    }

    /**
     * Joins the text of Text and Hyperlink children in display order and skips other node kinds.
     * An empty console gives an empty string. Copy and the five-click text area both use this.
     */
    private String getText() {
        StringBuilder text = new StringBuilder();
        for (Node x : textFlow.getChildren()) {
            if (x instanceof Text) {
                text.append(((Text) x).getText());
            } else if (x instanceof Hyperlink) {
                text.append(((Hyperlink) x).getText());
            }
        }
        return text.toString();
    }

    private Text getText(String value, StreamLogPump.StreamType type) {
        Text textNode = new Text(value);
        // log(char) compares this tag by identity with the stream type to decide whether to merge
        // into this node.
        textNode.setUserData(type);
        if (type == StreamLogPump.StreamType.ERROR) {
            textNode.setFill(Color.RED);
        } else if (type == StreamLogPump.StreamType.INFO) {
            textNode.setFill(Color.GREEN);
        } else if (type == StreamLogPump.StreamType.ACTION) {
            textNode.setFill(Color.BLACK);
        } else if (type == StreamLogPump.StreamType.DATA) {
            textNode.setFill(Color.PURPLE);
            textNode.setStyle("-fx-font-family: 'monospaced';");
        } else {
            textNode.setFill(Color.SILVER);
        }
        return textNode;
    }

    public static void main(String[] args) {
        Application.launch(args); //NOSONAR
    }

    @Override
    public void stop() {
        // The flash tools are shut down before the platform exits. System.exit then ends the JVM
        // even if other threads are still running. Closing the window and exit() both end here.
        flashTools.shutdown();
        Platform.exit();
        System.exit(0);
    }

    private void createPorts() {
        comboBox = new ComboBox<String>();
        // Created here rather than in createFirmware, which only fills it, so createPorts must run
        // first.
        comboBoxFirmware = new ComboBox<String>();
        EventHandler<ActionEvent> selectHandler = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                setFlashButtonEnabled();
            }
        };
        EventHandler<MouseEvent> clickHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                // The port list is re-read on every click on the box, so ports that appeared after
                // startup show up.
                comboBox.setItems(FXCollections.observableArrayList(flashTools.getPortNames()));
                setFlashButtonEnabled();
            }
        };
        comboBox.setItems(FXCollections.observableArrayList(flashTools.getPortNames()));
        // This placeholder value keeps Connect and Flash disabled, because both enabling methods
        // compare the box against it.
        comboBox.setValue(FlashTools.selectPortMessage);
        comboBox.setOnAction(selectHandler);
        comboBox.setOnMouseClicked(clickHandler);
    }

    private void createFirmware(final Stage stage) {
        try {
            comboBoxFirmware.setItems(FXCollections.observableArrayList(FlashTools.getFirmware()));
        } catch (URISyntaxException e) {
            LOG.error(e.getMessage(), e);
        }
        comboBoxFirmware.setValue(FlashTools.selectAction);
        comboBoxFirmware.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, value) -> {
            // The null check skips selections that have no previous value. Reverting with
            // setValue(oldValue) fires this listener again with the values swapped, but the value
            // is then no longer chooseFlash or ERASE_FLASH, so no second dialog opens.
            if (oldValue != null && !oldValue.equals(value)) {
                if (FlashTools.chooseFlash.equals(comboBoxFirmware.getValue())) {
                    FileChooser chooser = new FileChooser();
                    File file = chooser.showOpenDialog(stage);
                    // Cancelling the chooser restores the previous choice.
                    if (file == null) {
                        comboBoxFirmware.setValue(oldValue);
                    } else {
                        // Only the file name and folder are kept. doFirmwareFlash joins them back
                        // together, e.g. picking /home/u/fw.bin stores "fw.bin" and "/home/u".
                        customFile = file.getName();
                        customFolder = file.getParent();
                        try {
                            comboBoxFirmware.setItems(FXCollections.observableArrayList(FlashTools.getFirmware(customFile, true)));
                        } catch (URISyntaxException e) {
                            LOG.error(e.getMessage(), e);
                        }
                        comboBoxFirmware.setValue(customFile);
                    }
                } else if (FlashTools.ERASE_FLASH.equals(comboBoxFirmware.getValue())) {
                    // The dialog opens in a later runnable. The setFlashButtonEnabled call below
                    // runs first with erase selected, and a NO answer then reverts the choice.
                    confirmErase(oldValue);
                }
                setFlashButtonEnabled();
            }
        });
    }

    private HBox getTop(Stage stage) {
        createPorts();
        EventHandler<ActionEvent> copyHandler = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                doCopy();
            }
        };
        Button copy = new Button("Copy");
        copy.setOnAction(copyHandler);

        EventHandler<ActionEvent> clearHandler = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                textFlow.getChildren().clear();
            }
        };
        Button clear = new Button("Clear");
        clear.setOnAction(clearHandler);

        EventHandler<ActionEvent> monitorHandler = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                doMonitor();
            }
        };
        Button monitor = new Button("Monitor");
        monitor.setOnAction(monitorHandler);

        EventHandler<ActionEvent> labelHandler = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                doLabel();
            }
        };
        Button label = new Button("Label");
        label.setOnAction(labelHandler);

        EventHandler<ActionEvent> consolidateHandler = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                doConsolidate();
            }
        };
        Button consolidate = new Button("SD Data Tool");
        consolidate.setOnAction(consolidateHandler);

        // Called after createPorts, which creates the firmware box this method fills.
        createFirmware(stage);
        flash = new Button("Flash");
        // Starts disabled. setFlashButtonEnabled enables it once both a port and an action are
        // chosen.
        flash.setDisable(true);
        EventHandler<ActionEvent> flashHandler = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Disabled at the click to block repeat presses. resetFlashSelection enables it
                // again.
                flash.setDisable(true);
                doFirmwareFlash(comboBox.getValue(), comboBoxFirmware.getValue());
            }
        };
        flash.setOnAction(flashHandler);
        connect = new Button("Connect");
        connect.setDisable(true);
        EventHandler<ActionEvent> connectHandler = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                connect.setDisable(true);
                // The button label holds the connection state. connected() and disconnected()
                // change it and enable the button again after this handler disabled it.
                if (connect.getText().equals("Connect")) {
                    flashTools.connect(comboBox.getValue());
                } else {
                    flashTools.disconnect();
                }
            }
        };
        connect.setOnAction(connectHandler);
        HBox hbox = new HBox(comboBox, connect, comboBoxFirmware, flash, copy, clear, monitor, label, consolidate);
        hbox.setStyle("-fx-padding: 10;" +
                "-fx-border-style: solid inside;" +
                "-fx-border-width: 0;" +
                "-fx-border-insets: 0;" +
                "-fx-border-color: #aa44aa;");
        return hbox;
    }

    private StatusBar getBottom() {
        statusBar = new StatusBar();
        // A negative progress shows the bar as indeterminate.
        statusBar.setProgress(-1D);
        // The button shows the build version, and pressing it runs the updater.
        Button update = new Button(BuildInfo.version());
        EventHandler<ActionEvent> updateHandler = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                updateManager.runUpdater();
            }
        };
        update.setOnAction(updateHandler);
        statusBar.getLeftItems().add(update);
        return statusBar;
    }

    private VBox getCenter() {
        textFlow = new TextFlow();
        scrollPane = new ScrollPane(textFlow);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        box = new VBox(scrollPane);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        // Fitting to width makes the text flow wrap at the pane's width instead of scrolling
        // sideways.
        scrollPane.setFitToHeight(true);
        scrollPane.setFitToWidth(true);
        scrollPane.setStyle("-fx-padding: 10;" +
                "-fx-border-style: solid inside;" +
                "-fx-border-width: 2;" +
                "-fx-border-insets: 0;" +
                "-fx-border-color: #aa44aa;");
        EventHandler<Event> userScroll = new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                // A mouse wheel turn or a release of the scroll bar, not a click on the text. The
                // view is read once it has moved.
                for (Node n = (Node) event.getTarget(); n != null; n = n.getParent()) {
                    // Mouse releases on the text itself are ignored, so clicking text, including
                    // the five-click gesture, does not change follow mode. Wheel scrolls over the
                    // text are ScrollEvents, not MouseEvents, so they still count.
                    if (n == textFlow && event instanceof MouseEvent) {
                        return;
                    }
                }
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // Only an exact match with the maximum resumes following. For example,
                        // with Vmax 1.0, dragging to 0.8 sets the flag false, and log then stops
                        // calling setScroll until the user returns to the bottom.
                        if (scrollPane.getVvalue() == scrollPane.getVmax()) {
                            scroll = true;
                        } else {
                            scroll = false;
                        }
                    }
                });
            }
        };
        // Added as filters so they run in the capture phase, before the scroll pane handles and
        // consumes the events.
        scrollPane.addEventFilter(ScrollEvent.SCROLL, userScroll);
        scrollPane.addEventFilter(MouseEvent.MOUSE_RELEASED, userScroll);
        textFlow.setStyle("-fx-padding: 5 5 5 5;");
        // Five primary clicks swap the console for a static, selectable text area until ENTER is pressed
        textFlow.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                    // Only a click count of exactly five switches the view. A sixth rapid click
                    // does not switch it again.
                    if (mouseEvent.getClickCount() == 5) {
                        // The text area holds a snapshot. Logging keeps adding to the hidden text
                        // flow, so returning with ENTER shows everything received in the meantime.
                        box.getChildren().remove(scrollPane);
                        textarea = new TextArea(getText());
                        textarea.setPrefHeight(box.getHeight() + 10);
                        textarea.setWrapText(true);
                        box.getChildren().add(textarea);
                        statusBar.setText("Text area will not be updated. Press ENTER to get back to normal view.");
                        textarea.setOnKeyPressed(event -> {
                            // The key is matched by the name of its code.
                            if (event.getCode().toString().equals("ENTER")) {
                                box.getChildren().remove(textarea);
                                textarea = null;
                                box.getChildren().add(scrollPane);
                                statusBar.setText("Ready.");
                            }
                        });
                    }
                }
            }
        });
        return box;
    }

    @Override
    public void start(Stage stage) {
        stage.setTitle("DraveLia Tools");
        // The top bar is built first because it creates the combo boxes. The centre is built
        // before any log call, since every log call posts work that uses textFlow.
        BorderPane root = new BorderPane();
        root.setTop(getTop(stage));
        root.setBottom(getBottom());
        root.setCenter(getCenter());
        // Runs on the FX thread, but it still posts a runnable that logs through console and log,
        // so the line appears after the widgets exist.
        status("Loading...");

        Scene scene = new Scene(root, 900, 680);
        stage.setScene(scene);
        stage.show();
        log("Welcome to the DraveLia tools. " +
                "This tool will help you to troubleshoot by showing you what the sensor is sending out the serial port. It can also install a working copy " +
                "of firmware or wipe (factory reset) a sensor.\n\n", StreamLogPump.StreamType.ACTION);
        log("How to: Installing the CH340/341 USB driver:\n", StreamLogPump.StreamType.ACTION);
        // Driver help is shown only for the two operating systems checked here. Any other OS gets
        // none.
        if (Utils.getOs() == Utils.OS.MAC) {
            log("    - macOS Mojave 10.14 (October 2018) and higher includes a driver by Apple and you do not need to install this one.\n" +
                    "    - If your computer does not detect the sensor's serial port or for faster upload speeds,", StreamLogPump.StreamType.ACTION);
            // The link is posted with runLater, just like the preceding log text, so runnables run
            // in posting order and the link appears right after that sentence.
            logInstallDrivers();
            log("\n    - Note: The sensor's serial port usually includes 'usbserial' in the name. ", StreamLogPump.StreamType.INFO);
        } else if (Utils.getOs() == Utils.OS.WINDOWS) {
            log("    - Some older Windows systems require you install the USB driver before connecting the sensor to a USB port.\n" +
                    "    - If your system does not detect the sensor's serial port,", StreamLogPump.StreamType.ACTION);
            logInstallDrivers();
            log("\n    - Note: The sensor's serial port is usually the highest number com port in the list. ", StreamLogPump.StreamType.INFO);
        }

        log("\n\nHow to: Monitoring a sensor's serial port:\n" +
                "    - Choose a serial port.\n" +
                "    - Press 'Connect'.\n" +
                "    - Serial output from the sensor will appear at the bottom of this window.\n", StreamLogPump.StreamType.ACTION);
        log("    - Use the 'Copy' button to copy text from this console window to the clipboard.\n" +
                "    - Use the 'Clear' button to clear all text in this console window.\n\n", StreamLogPump.StreamType.INFO);

        log("How to: Flashing (uploading) firmware to a sensor:\n" +
                "    - Choose a serial port.\n" +
                "    - Select a firmware file in the 'flash action' drop down list.\n" +
                "    - Press the 'Flash' button.\n", StreamLogPump.StreamType.ACTION);
        log("    - NOTE: Flashing firmware will not delete existing settings such as WiFi networks and data upload keys.\n\n", StreamLogPump.StreamType.INFO);

        log("How to: Erasing (wiping) a sensor's flash memory:\n" +
                "    - Choose a serial port.\n" +
                "    - Select 'Erase ALL Memory' in the 'flash action' drop down list.\n" +
                "    - Press the 'Flash' button.\n" +
                "\n", StreamLogPump.StreamType.ACTION);

        log("How to: Monitoring multiple sensors at once:\n" +
                "    - Press the 'Monitor' button to open the monitoring tool.\n", StreamLogPump.StreamType.ACTION);
        log("\nVersion: " + BuildInfo.version() + " - Press the version button in the status bar (bottom left of this window) to check for or install updates.\n", StreamLogPump.StreamType.ACTION);
        setStatusMessage("Ready.");
        // Closing the window goes through stop() and so ends the JVM.
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            public void handle(WindowEvent event) {
                stop();
            }
        });
        // The updater also runs once at every startup, not only when the version button is
        // pressed.
        updateManager.runUpdater();
    }

    protected void logInstallDrivers() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                final Hyperlink hyperlink = new Hyperlink(FlashTools.UPDATEDRIVERNAME);
                // The link text comes from FlashTools, and clicking it asks flashTools to install
                // the drivers.
                hyperlink.setOnAction(e -> flashTools.installDrivers());
                textFlow.getChildren().add(hyperlink);
            }
        });
    }

    protected void openLink(String link) {
        try {
            Desktop.getDesktop().browse(new URI(link));
        } catch (Exception e1) {
            // A failure to open the browser is shown in red in the console, and the full stack
            // trace goes to the debug log.
            log(e1.getMessage(), StreamLogPump.StreamType.ERROR);
            LOG.debug("Error", e1);
        }
    }

    public void doMonitor() {
        // A new Stage is made on every press. If a monitor already exists, it is handed to
        // bringToTop instead of start.
        Stage stage = new Stage();
        try {
            if (incrementalSensorMonitor == null) {
                incrementalSensorMonitor = new IncrementalSensorMonitor();
                incrementalSensorMonitor.start(stage);
            } else {
                incrementalSensorMonitor.bringToTop(stage);
            }
        } catch (Exception e) {
            incrementalSensorMonitor = null;
            LOG.error("Error", e);
        }
    }

    protected void doLabel() {
        // Each press opens a separate label printer window, and failures are logged only at debug
        // level.
        Stage stage = new Stage();
        try {
            SensorLabelPrinter sensorLabelPrinter = new SensorLabelPrinter();
            sensorLabelPrinter.start(stage);
        } catch (Exception e) {
            LOG.debug("Error", e);
        }
    }

    protected void doConsolidate() {
        Stage stage = new Stage();
        try {
            DataMerger dataMerger = new DataMerger();
            // This window is passed along, so the merger can call back into it.
            dataMerger.start(stage, this);
        } catch (Exception e) {
            LOG.debug("Error", e);
        }
    }

    protected void doCopy() {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content  = new ClipboardContent();
        // The whole console text goes to the clipboard, including hyperlink labels, as one string.
        content.putString(getText());
        clipboard.setContent(content);
        statusBar.setText("Text was copied to the clipboard...");
    }


    protected void doFirmwareFlash(String comPort, String firmwareFile) {
        String firmwarePath = null;
        // Any current connection is dropped before flashing starts.
        flashTools.disconnect();
        // Erasing leaves firmwarePath null, because no file is needed.
        if (FlashTools.ERASE_FLASH.equals(firmwareFile)) {
            statusBar.setText("Erasing flash memory...");
        } else {
            statusBar.setText("Flashing " + firmwareFile + " to device...");
            if (firmwareFile.equals(customFile)) {
                firmwarePath = customFolder;
            } else {
                // Built-in images are looked up in the firmware folder under the working
                // directory.
                firmwarePath = Utils.getWorkingDirectory() + "/firmware";
            }
        }
        // Jumps to the bottom without changing the scroll flag, so follow mode stays as the user
        // left it.
        scrollPane.setVvalue(1.0);
        // The Flasher gets flashTools and the chosen port, path and file, and execute() starts it.
        Flasher flasher = new Flasher(true, comPort, firmwarePath, firmwareFile, flashTools);
        flasher.execute();
    }

    @Override
    public void connected() {
        // Posted because the callback can come from outside the FX thread, and the button and
        // combo box must be touched on it.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                connect.setText("Disconnect");
                setConnectButtonEnabled();
                status("Connected.");
                // Indeterminate progress marks an open connection, and disconnected() resets it to
                // 0.
                progress(-1);
            }
        });
    }

    @Override
    public void disconnected() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                connect.setText("Connect");
                setConnectButtonEnabled();
                status("Disconnected.");
                progress(0);
            }
        });
    }

    public void resetFlashSelection() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Enables Flash without checking the combo boxes again.
                flash.setDisable(false);
            }
        });
    }

    @Override
    public void setStatusMessage(final String message) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                statusBar.setText(message);
            }
        });
    }

    public void setConnectButtonEnabled() {
        // Connect stays disabled while the port box still shows the placeholder. This reads
        // widgets, so callers run it on the FX thread.
        if (FlashTools.selectPortMessage.equals(comboBox.getValue())) {
            connect.setDisable(true);
        } else {
            connect.setDisable(false);
        }
    }

    @Override
    public void setFlashButtonEnabled() {
        setConnectButtonEnabled();
        // Flash is enabled only when both boxes hold real choices. For example, erase selected
        // with the port still on the placeholder keeps it disabled.
        if (FlashTools.selectAction.equals(comboBoxFirmware.getValue())) {
            flash.setDisable(true);
        } else {
            if (FlashTools.selectPortMessage.equals(comboBox.getValue())) {
                flash.setDisable(true);
            } else {
                flash.setDisable(false);
            }
        }
    }

    @Override
    public void data(int data, StreamLogPump.StreamType type) {
        // Each int becomes one char by a plain cast, so no multi-byte decoding happens here.
        log((char) data, type);
    }

    @Override
    public void streamDisconnected(StreamLogPump.StreamType type) {
        // The loss of a stream is logged in the console and then handled like a normal disconnect.
        log("InputStream (" + type + ") was disconnected...", StreamLogPump.StreamType.INFO);
        disconnected();
    }

    @Override
    public void console(String message, StreamLogPump.StreamType type) {
        // Console messages always start on a new line, unlike data characters.
        log("\n" + message, type);
    }

    @Override
    public void status(String status) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                console(status, StreamLogPump.StreamType.INFO);
                // The status bar text gets a leading space, and the same text is also written to
                // the console as INFO.
                statusBar.setText(" " + status);
            }
        });
    }

    @Override
    public void progress(final double progress) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                statusBar.setProgress(progress);
            }
        });
    }

    private void confirmErase(String oldValue) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                String message = "Erasing memory will delete all memory and firmware from the sensor. Firmware will need to be uploaded (flashed) to the sensor for it to work again.\n\n" +
                        "- Upload keys will need to be re-enabled by DraveLia before this sensor will be able to upload data.\n\n" +
                        "- If you do continue, email support@sensor-vendor.example with your 'SensorId' to re-enable those keys.\n\n" +
                        "Confirm you want to select 'Erase ALL Memory'?";
                Alert alert = new Alert(Alert.AlertType.WARNING, "NOT RECOMMENDED: " + message, ButtonType.YES, ButtonType.NO);
                DialogPane pane = alert.getDialogPane();
                for (ButtonType t : alert.getButtonTypes()) {
                    Button b = (Button)pane.lookupButton(t);
                    // NO is made the default button, so pressing Enter declines the erase.
                    b.setDefaultButton(t == ButtonType.NO);
                }
                alert.showAndWait();
                // Only an explicit NO reverts the selection. Any other result leaves erase
                // selected.
                if(alert.getResult() == ButtonType.NO) {
                    comboBoxFirmware.setValue(oldValue);
                }
            }
        });
    }

    @Override
    public void exit() {
        stop();
    }

    @Override
    public void error(IOException e) {
        // I/O errors are shown in red in the console and also logged with their stack trace.
        log(e.getMessage(), StreamLogPump.StreamType.ERROR);
        LOG.error(e.getMessage(), e);
    }

    @Override
    public void flasherDone() {

    }

}
