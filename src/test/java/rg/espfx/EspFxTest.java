/*
 * Drives the EspFx window end to end on a live JavaFX toolkit. The toolkit starts once, with
 * System.out and System.err captured into shared buffers, and each test builds a fresh Stage
 * through start, whose selectFile override answers with the static chosen field. All scene access
 * goes through onFx, which runs the work on the FX thread and blocks the test thread; waitUntil
 * polls a condition there until it holds or 30 seconds pass. Tests judge effects by window title,
 * page location, script results, or lines that Projet prints for each call it receives; the last
 * test runs main in a child JVM and reads output.txt instead.
 */
package rg.espfx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.scene.control.DialogPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EspFxTest {
  /**
   * Neither buffer is ever reset, so waitForOutput also sees text printed by earlier tests; each
   * expected line should be one that no earlier test prints.
   */
  static final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
  static Stage stage;
  static WebView webView;
  static File chosen; // what the file chooser answers, null for Cancel
  /**
   * Being static, one directory serves the whole class, so page files from every test share it.
   */
  @TempDir static Path dir;

  @BeforeAll
  static void startToolkit() {
    // Autoflush pushes each println into the buffer at once, where waitForOutput can see it.
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(err, true));
    // Platform.startup may run only once per JVM and throws if the toolkit is already up, hence
    // @BeforeAll.
    Platform.startup(() -> {});
    // Without this, closing the last open window, such as the alert closed in the log test, would
    // end the FX runtime and later onFx calls would time out.
    Platform.setImplicitExit(false);
  }

  /**
   * Failures inside the callable, assertions included, come back from get as ExecutionException
   * and fail the test. Calling this from the FX thread would block waiting on itself.
   */
  static <T> T onFx(Callable<T> callable) throws Exception {
    FutureTask<T> task = new FutureTask<>(callable);
    Platform.runLater(task);
    return task.get(30, TimeUnit.SECONDS);
  }

  /**
   * The condition runs on the FX thread, then the loop sleeps 100 ms before retrying, failing once
   * 30 seconds have passed.
   */
  static void waitUntil(Callable<Boolean> condition) throws Exception {
    for (long end = System.currentTimeMillis() + 30000; !onFx(condition); Thread.sleep(100))
      assertTrue(System.currentTimeMillis() < end, "timed out");
  }

  static void waitForOutput(String line) throws Exception {
    waitUntil(() -> out.toString(StandardCharsets.UTF_8).contains(line));
  }

  static Object script(String js) throws Exception {
    return onFx(() -> webView.getEngine().executeScript(js));
  }

  static void start(String homeUri, String title) throws Exception {
    EspFx.homeUri = homeUri;
    onFx(() -> {
      stage = new Stage();
      new EspFx() {
        @Override public File selectFile(Stage s) { return chosen; }
      }.start(stage);
      // The cast assumes EspFx puts its WebView at the centre of a BorderPane root.
      webView = (WebView) ((BorderPane) stage.getScene().getRoot()).getCenter();
      return null;
    });
    // A matching title shows that the first page has loaded.
    waitForTitle(title);
  }

  static void waitForTitle(String title) throws Exception {
    waitUntil(() -> title.equals(stage.getTitle()));
  }

  /**
   * The event goes straight to the WebView with only the control modifier set and empty text.
   */
  static void press(KeyCode code, boolean control) throws Exception {
    onFx(() -> { Event.fireEvent(webView, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, control, false, false)); return null; });
  }

  /**
   * The returned file URI serves both as a home URI and, via File, as the chooser's answer.
   */
  static String page(String name, String title) throws Exception {
    return Files.writeString(dir.resolve(name), "<title>" + title + "</title>").toUri().toString();
  }

  @Test
  void defaultHomePageGetsBridgeTitleAndOnready() throws Exception {
    start(new File(EspFx.homeDefaultUri).toURI().toString(), "Explorations Thermoptim");
    waitUntil(() -> "EspFx 0.1".equals(webView.getEngine().executeScript("document.getElementById('version').textContent")));
    assertEquals(1024, stage.getWidth());
    assertEquals(768, stage.getHeight());
  }

  @Test
  void keysOpenGoBackHomeAndReload() throws Exception {
    String home = page("home.html", "Home");
    start(home, "Home");
    chosen = null;
    press(KeyCode.O, true); // Cancel loads nothing
    assertEquals(home, onFx(() -> webView.getEngine().getLocation()));
    // From here on Ctrl+O loads this page, since the override returns chosen.
    chosen = new File(new java.net.URI(page("other.html", "Other")));
    press(KeyCode.O, true);
    waitForTitle("Other");
    // Backspace goes back through history, while Escape below returns to the home page; both land
    // on Home here.
    press(KeyCode.BACK_SPACE, false);
    waitForTitle("Home");
    press(KeyCode.O, true);
    waitForTitle("Other");
    press(KeyCode.ESCAPE, false);
    waitForTitle("Home");
    // A reload makes a new document without mark; the SUCCEEDED check keeps the old page from
    // passing before the reload finishes.
    script("window.mark = 1");
    press(KeyCode.F5, false);
    WebEngine engine = webView.getEngine();
    waitUntil(() -> engine.getLoadWorker().getState() == Worker.State.SUCCEEDED && "undefined".equals(engine.executeScript("typeof mark")));
  }

  @Test
  void bridgeOnlyForTheHomePagesHost() throws Exception {
    // Port 0 takes any free loopback port; backlog 0 means the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      // Each response titles itself with its request path; onready records typeof app, so "object
      // ready" means the bridge was present when onready ran and "undefined ready" means it was
      // not.
      byte[] body = ("<title>" + exchange.getRequestURI().getPath() + "</title>"
          + "<script>function onready() { window.seen = typeof app + ' ready'; }</script>").getBytes();
      exchange.getResponseHeaders().add("Content-Type", "text/html");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      int port = server.getAddress().getPort();
      start("http://127.0.0.1:" + port + "/a.html", "/a.html");
      waitUntil(() -> "object ready".equals(webView.getEngine().executeScript("window.seen")));
      // The same server under another host name, so the bridge is withheld by name and not by
      // address.
      script("location.href = 'http://localhost:" + port + "/b.html'");
      waitForTitle("/b.html");
      waitUntil(() -> "undefined ready".equals(webView.getEngine().executeScript("window.seen")));
    } finally {
      server.stop(0);
    }
  }

  @Test
  void thermoptimCallsReachTheProject() throws Exception {
    start(page("calls.html", "Calls"), "Calls");
    script("app.thermoptim.loadProject('cycle')");
    // The project name is expanded into .prj and .dia names plus two further arguments.
    waitForOutput("Projet.loadSelection([cycle.prj, cycle.dia, ., noTest])");
    script("app.thermoptim.displayComponent('process', 'compressor')");
    waitForOutput("Projet.displayComponent([process, compressor])");
  }

  @Test
  void chartCommandsReachSetupChart() throws Exception {
    start(page("chart.html", "Chart"), "Chart");
    script("var t = app.thermoptim; t.openDiag('1'); t.loadCycle('c'); t.selectCorps('water'); t.closeChart();"
        + " t.unselectCycle('u'); t.removeCycle('r'); t.setChartType('2')");
    // Several JavaScript names map to other command names: loadCycle to readCycle, selectCorps to
    // selectSubstance, and closeChart to closeDiag with argument 1.
    for (String call : new String[]{ "openDiag, 1", "readCycle, c", "selectSubstance, water", "closeDiag, 1",
        "unSelectCycle, u", "removeCycle, r", "setChartType, 2" })
      waitForOutput("Projet.setupChart([" + call + "])");
  }

  @Test
  void pdfLocationsAndOpenGoToTheDesktop() throws Exception {
    start(page("pdf.html", "Pdf"), "Pdf");
    assertEquals("EspFx 0.1", script("app.version()"));
    // An explicit open and a navigation to a .pdf both print the URI; the path does not exist, so
    // opening fails and reports on System.err.
    script("app.open('file:///nowhere/a.pdf')");
    waitForOutput("open file:///nowhere/a.pdf");
    script("location.href = 'file:///nowhere/b.pdf'");
    waitForOutput("open file:///nowhere/b.pdf");
    waitUntil(() -> err.toString().contains("Could not open uri"));
  }

  @Test
  void logFileThatCannotBeOpenedShowsAnAlert() throws Exception {
    PrintStream before = System.out;
    // A directory cannot be opened as a log file, so System.out stays in place and an alert is
    // shown instead.
    new Log(dir.toString()).setOut(false);
    assertSame(before, System.out);
    waitUntil(() -> {
      // Iterating a copy, since closing the alert removes it from the live window list.
      for (Window window : new ArrayList<>(Window.getWindows()))
        if (window.getScene().getRoot() instanceof DialogPane pane
            && pane.getContentText().startsWith("Could not open log file \u00ab\u00a0" + dir)) {
          ((Stage) window).close();
          return true;
        }
      return false;
    });
  }

  @Test
  void mainStartsOnAPathAndAppExitEndsTheProcess() throws Exception {
    // Calling app.exit from onready lets the child end without any input.
    Files.writeString(dir.resolve("exit.html"), "<script>function onready() { app.exit(); }</script>");
    String[] classPath = System.getProperty("java.class.path").split(File.pathSeparator);
    // JavaFX jars are picked from the test class path by name and passed as a module path; app
    // classes come from target/classes relative to the test's working directory.
    String modules = Stream.of(classPath).filter(p -> p.contains("openjfx")).collect(Collectors.joining(File.pathSeparator));
    // Working in the temp directory makes the relative argument resolve there and output.txt land
    // there.
    Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "--module-path", modules, "--add-modules", "javafx.web", "-cp", new File("target/classes").getAbsolutePath(),
        "rg.espfx.EspFx", "exit.html").directory(dir.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, process.exitValue());
    String output = Files.readString(dir.resolve("output.txt"));
    // The relative argument must have become an absolute file URI.
    assertTrue(output.contains("homeUri: " + dir.resolve("exit.html").toFile().toURI()), output);
    // contains checks that each exit step reached Projet, but not their order.
    for (String call : new String[]{ "openEditor()", "app.exit()", "closeEditor()", "setVisible(false)", "dispose()" })
      assertTrue(output.contains(call), call);
  }
}
