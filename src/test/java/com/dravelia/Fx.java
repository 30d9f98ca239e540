package com.dravelia;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/** Runs test code on the JavaFX thread and waits for what the program does in the background. */
public final class Fx {
    private Fx() {}

    public static void start() {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // one toolkit serves every test class
        }
        Platform.setImplicitExit(false);
    }

    public static <T> T call(Callable<T> code) throws Exception {
        FutureTask<T> task = new FutureTask<>(code);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    public static void run(Runnable code) throws Exception {
        call(() -> {
            code.run();
            return null;
        });
    }

    /** Polls the condition on the JavaFX thread until it holds, failing after the given seconds. */
    public static void waitFor(String what, int seconds, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!call(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Waits for a dialog whose text contains the given words and presses one of its buttons. */
    public static void answer(String text, ButtonType button) throws Exception {
        waitFor("a dialog saying " + text, 20, () -> dialog(text) != null);
        run(() -> ((javafx.scene.control.Button) dialog(text).lookupButton(button)).fire());
    }

    private static DialogPane dialog(String text) {
        for (Window w : Window.getWindows()) {
            if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane
                    && ((DialogPane) w.getScene().getRoot()).getContentText().contains(text)) {
                return (DialogPane) w.getScene().getRoot();
            }
        }
        return null;
    }
}
