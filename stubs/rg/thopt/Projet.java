/*
 * Stand-in for rg.thopt.Projet, the project window of the separate simulation program,
 * which can't be had here and is not rebuilt. It simulates nothing: each call it receives
 * is shown in its window and printed on System.out with its arguments.
 */
package rg.thopt;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Projet extends JFrame {
  private final JTextArea calls = new JTextArea();

  public Projet() {
    super("Projet (stand-in)");
    calls.setEditable(false);
    add(new JScrollPane(calls));
    setSize(480, 320);
  }

  private void received(String call) {
    System.out.println("Projet." + call);
    calls.append(call + "\n");
  }

  @Override
  public void setVisible(boolean visible) {
    received("setVisible(" + visible + ")");
    super.setVisible(visible);
  }

  @Override
  public void dispose() {
    received("dispose()");
    super.dispose();
  }

  public void openEditor() {
    received("openEditor()");
  }

  public void closeEditor() {
    received("closeEditor()");
  }

  public void loadSelection(String[] args) {
    received("loadSelection(" + Arrays.toString(args) + ")");
  }

  public void displayComponent(Vector<String> args) {
    received("displayComponent(" + args + ")");
  }

  public void setupChart(Vector<String> args) {
    received("setupChart(" + args + ")");
  }
}
