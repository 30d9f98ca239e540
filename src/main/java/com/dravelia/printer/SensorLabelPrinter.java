/*
 * Shows a JavaFX window with a text area and Print, Clear and Last buttons. Print sends the text,
 * read as one sensor name per line, to LabelPrinter.printSensorLabel, then empties the area and
 * stores the text as the last request. Last puts that stored text back, and Clear only empties the
 * area. Status messages from printing are dropped.
 */
package com.dravelia.printer;

import com.dravelia.desktop.StreamLogPump;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class SensorLabelPrinter implements PrinterCallback {

    /**
     * Holds the most recent printed text. It is empty until the first Print.
     */
    private String last = "";

    public void start(Stage primaryStage) {
        primaryStage.setTitle("Acme Sensor Label Printer");

        TextArea text = new TextArea();

        Button printButton = new Button("Print");
        EventHandler<ActionEvent> printHandler = new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent e) {
                // The text is read before the clear, so the sent text is the one stored in last.
                print(text.getText());
                text.clear();
                text.requestFocus();
            }
        };
        printButton.setOnAction(printHandler);

        Button clearButton = new Button("Clear");
        EventHandler<ActionEvent> clearHandler = new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent e) {
                text.clear();
                text.requestFocus();
            }
        };
        clearButton.setOnAction(clearHandler);

        Button lastButton = new Button("Last");
        EventHandler<ActionEvent> lastHandler = new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent e) {
                text.setText(last);
                // Focus moves to Print rather than the text area, ready to send the restored text
                // again.
                printButton.requestFocus();
            }
        };
        lastButton.setOnAction(lastHandler);

        HBox buttons = new HBox(printButton, clearButton, lastButton);

        VBox box = new VBox(text, buttons);

        BorderPane root = new BorderPane(box);
        Scene scene = new Scene(root);

        primaryStage.setScene(scene);
        primaryStage.show();
    }

    private void print(final String value) {
        LabelPrinter.printSensorLabel(value, this);
        // This is stored even when no printer queue matches, because printSensorLabel reports that
        // only through console.
        last = value;
    }

    @Override
    public void console(String message, StreamLogPump.StreamType stream) {
        // console messages are ignored
    }
}
