/*
 * Shows HTML exploration pages in a JavaFX WebView and links them to the Java side. main sends
 * console output to log files, turns its argument or a default path into the static homeUri, and
 * launches JavaFX. start builds the window, shortcuts and load listeners, then loads homeUri.
 * After each successful load, pages that pass isBridgeAllowed get the shared App as the JavaScript
 * global "app", then any page-defined onready runs, while PDF locations also go to the operating
 * system.
 */
package rg.espfx;

import java.io.File;
import java.net.URI;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import netscape.javascript.JSObject;

public class EspFx extends Application {
  public final static String STAGE_TITLE = "Documentation Thermoptim";
  public final static int STAGE_WIDTH = 1024;
  public final static int STAGE_HEIGHT = 768;
  public final static String APPLICATION_NAME = "EspFx";
  public final static String APPLICATION_VERSION = "0.1";
  private final KeyCombination keyCombinationCtrlO = new KeyCodeCombination(KeyCode.O, KeyCombination.CONTROL_DOWN);
  /**
   * Static, so one App exists for the whole process, together with the Thermoptim wrapper it
   * creates on construction.
   */
  private final static App app = new App();
  public static String homeUri = ""; // uri of the first loaded web page, loaded when ESCAPE is pressed
  public final static String homeDefaultUri = "explorations/ctc/accueil.html";

  public File selectFile(Stage stage) {
    FileChooser fc = new FileChooser();
    fc.setTitle("Choisissez un fichier d\u2019exploration");
    return fc.showOpenDialog(stage);
  }

  public String selectFileUri(Stage stage) {
    File file = selectFile(stage);
    // Cancelling the dialog yields null, which is mapped to an empty string that callers treat as
    // no selection.
    return file != null ? file.toURI().toString() : "";
  }

  /**
   * Pages from local files or from the same origin as the home page get access to "app".
   */
  private static boolean isBridgeAllowed(String location) {
    try {
      URI page = new URI(location);
      String scheme = page.getScheme();
      if (scheme == null) return false;
      // Any file: page passes whatever homeUri is; other schemes must match the home page's scheme
      // and authority (host and port), both case-insensitively, so the same host on another port
      // is refused.
      if (scheme.equalsIgnoreCase("file")) return true;
      URI home = new URI(homeUri);
      String authority = page.getRawAuthority();
      return scheme.equalsIgnoreCase(home.getScheme())
          && authority != null && authority.equalsIgnoreCase(home.getRawAuthority());
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public void start(final Stage stage) {
    final WebView webView = new WebView();
    final WebEngine engine = webView.getEngine();
    engine.setUserAgent(EspFx.APPLICATION_NAME);

    BorderPane root = new BorderPane();
    root.setCenter(webView);

    final Scene scene = new Scene(root);

    scene.setOnKeyPressed(new EventHandler<KeyEvent>() { 
        public void handle(KeyEvent ke) {
          // Ctrl+O is checked before the switch; O has no case there, so only the file load runs,
          // and a cancelled chooser loads nothing.
          if (keyCombinationCtrlO.match(ke)) { String s = selectFileUri(stage); if (!s.isEmpty()) engine.load(s); }
          switch (ke.getCode()) {
            case BACK_SPACE: engine.executeScript("history.back()"); break;
            case ESCAPE: engine.load(homeUri); break;
            case F5: engine.reload(); break;
          }
        }
    });

    engine.titleProperty().addListener(new ChangeListener<String>() { // the title is received after SUCCEEDED
      @Override public void changed(ObservableValue<? extends String> observableValue, String oldTitle, String newTitle) { stage.setTitle(newTitle); }
    });

    engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
      @Override public void changed( ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState) {
        System.out.println(engine.getLocation());
        // At SCHEDULED the new location is already known; the check on .pdf is case-sensitive, so
        // a name ending in .PDF is not passed to App.open.
        if (newState == Worker.State.SCHEDULED) { // let the operating system open PDF files
          if (engine.getLocation().endsWith(".pdf"))
            app.open(engine.getLocation());
        } else if (newState == Worker.State.SUCCEEDED) {
          if (isBridgeAllowed(engine.getLocation())) {
            JSObject window = (JSObject) engine.executeScript("window");
            window.setMember("app", app); // so that "app" is known by Javascript in web pages
          }
          // This runs after the injection so that onready can already use app. The 'in' check
          // skips pages without onready, and the call also runs for pages refused the bridge.
          engine.executeScript("if ('onready' in window) window.onready();");
        }
      }
    });

    // The chooser appears only while homeUri is empty; if it is cancelled, a prompt to press
    // Ctrl+O is shown instead of a page.
    if (homeUri.isEmpty())
      homeUri = selectFileUri(stage);

    if (homeUri.isEmpty())
      engine.loadContent("Appuyer sur Ctrl + O pour ouvrir un fichier d\u2019exploration\u2026", "text/html");
    else
      engine.load(homeUri);

    stage.setScene(scene);
    stage.setWidth(EspFx.STAGE_WIDTH);
    stage.setHeight(EspFx.STAGE_HEIGHT);
    stage.setTitle(EspFx.STAGE_TITLE + ": " + homeUri);
    stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
      @Override
      public void handle(WindowEvent t) { app.exit(); }
    });
    stage.show();
  }

  /**
   * Redirect System.out and System.err to output.txt and error.txt respectively. Run the app.
   */
  public static void main(String[] args) {
    // Passing false truncates both files on each run. Redirecting first means the homeUri line
    // below lands in output.txt.
    new Log("output.txt").setOut(false);
    new Log("error.txt").setErr(false);

    String s = ((args.length > 0) ? args[0] : EspFx.homeDefaultUri);
    // Web and file: URIs are kept as given. Anything else is a path relative to the working
    // directory, so the default explorations/ctc/accueil.html becomes the file: URI of that file
    // there.
    if (s.startsWith("http://") || s.startsWith("https://") || s.startsWith("file:/"))
      EspFx.homeUri = s;
    else
      EspFx.homeUri = new File(s).toURI().toString();
    System.out.println("homeUri: " + EspFx.homeUri);
    launch(args);
  }
}
