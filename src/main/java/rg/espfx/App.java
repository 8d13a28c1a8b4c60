/*
 * Java object given to web pages: it owns the Thermoptim wrapper, stops it along with the JavaFX
 * platform on exit, reports the name and version, and opens URIs with the desktop's default
 * handler.
 */
package rg.espfx;

import java.awt.Desktop;
import java.net.URI;

import javafx.application.Platform;

public class App {
  public final Thermoptim thermoptim = new Thermoptim();

  public void exit() {
    System.out.println("app.exit()");
    thermoptim.stop();
    Platform.exit();
  }

  public void open(String uri) {
    // A new thread per call keeps the JavaFX caller from blocking on the browse call.
    new ThreadOpen(uri).start();
  }

  public String version() {
    return EspFx.APPLICATION_NAME + " " + EspFx.APPLICATION_VERSION;
  }

  class ThreadOpen extends Thread {
    String uri;

    ThreadOpen(String uri) {
      this.uri = uri;
    }

    public void run() {
      System.out.println("open " + uri);
      try {
        if (Desktop.isDesktopSupported())
          Desktop.getDesktop().browse(new URI(uri));
        else
          System.err.println("Desktop is not supported");
      } catch (Exception e) {
        System.err.println("Could not open uri");
      }
    }
  }
}
