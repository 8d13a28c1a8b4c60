/*
 * Redirects System.out or System.err to a file at the given path; append false truncates it. If
 * the file can't be opened, an information alert is queued on the JavaFX thread and the stream
 * stays unchanged.
 */
package rg.espfx;

import java.io.FileOutputStream;
import java.io.PrintStream;

import javafx.application.Platform;
import javafx.scene.control.Alert;

public class Log {
  String path;

  Log(String path) {
    this.path = path;
  }

  public void alert(String message) {
    Platform.runLater(new RunnableAlert(message));
  }

  public PrintStream stream(boolean append) {
    try {
      return new PrintStream(new FileOutputStream(path, append));
    } catch (Exception e) {
      alert("Could not open log file \u00ab\u00a0" + path + "\u00a0\u00bb. Check your security privileges.");
      // Null tells setOut and setErr to keep the current stream.
      return null;
    }
  }

  public void setOut(boolean append) {
    PrintStream ps = stream(append);
    if (ps != null) System.setOut(ps);
  }

  public void setErr(boolean append) {
    PrintStream ps = stream(append);
    if (ps != null) System.setErr(ps);
  }

  // ---------- class RunnableAlert -------------------------------------------
  class RunnableAlert implements Runnable {
    String message;

    RunnableAlert(String message) {
      this.message = message;
    }

    public void run() {
      // Built inside run because an Alert must be created on the JavaFX application thread.
      Alert alert = new Alert(Alert.AlertType.INFORMATION);
      alert.setTitle("Error");
      alert.setHeaderText(null);
      alert.setContentText(message);
      alert.showAndWait();
    }
  }
}
