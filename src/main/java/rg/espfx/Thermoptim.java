/*
 * Drives a Projet window for JavaScript callers. Each public method only queues a Runnable on the
 * Swing event dispatch thread, so every Projet call runs there, one at a time, in the order
 * requested. The constructor queues creation first, so later commands find projet set. Chart
 * commands travel as a two-element Vector of command name and argument to setupChart, and stop
 * closes the window and ends the process.
 */
package rg.espfx;

import java.util.Vector;

import javax.swing.SwingUtilities;

import rg.thopt.Projet;

public class Thermoptim {
  /**
   * Written and read only on the Swing thread, by the Runnables below.
   */
  private Projet projet;

  public Thermoptim() {
    // This runs when App is constructed; projet stays null until this runnable executes.
    SwingUtilities.invokeLater(new RunnableStart());
  }

  public void loadProject(String name) {
    SwingUtilities.invokeLater(new RunnableLoadProject(name));
  }

  public void displayComponent(String type, String name) {
    SwingUtilities.invokeLater(new RunnableDisplayComponent(type, name));
  }

  public void openDiag(String arg) {
    SwingUtilities.invokeLater(new RunnableSetupChart("openDiag", arg));
  }

  public void loadCycle(String arg) {
    SwingUtilities.invokeLater(new RunnableSetupChart("readCycle", arg));
  }

  public void selectCorps(String arg) {
    SwingUtilities.invokeLater(new RunnableSetupChart("selectSubstance", arg));
  }

  public void closeChart() {
    // Closing always sends the fixed argument "1".
    SwingUtilities.invokeLater(new RunnableSetupChart("closeDiag", "1"));
  }

  public void unselectCycle(String arg) {
    SwingUtilities.invokeLater(new RunnableSetupChart("unSelectCycle", arg));
  }

  public void removeCycle(String arg) {
    SwingUtilities.invokeLater(new RunnableSetupChart("removeCycle", arg));
  }

  public void setChartType(String arg) {
    SwingUtilities.invokeLater(new RunnableSetupChart("setChartType", arg));
  }

  public void stop() {
    SwingUtilities.invokeLater(new RunnableStop());
  }

  // ---------- class RunnableStart -------------------------------------------
  class RunnableStart implements Runnable {
    public void run() {
      System.out.println("start Thermoptim");
      projet = new Projet();
      projet.setVisible(true);
      projet.openEditor();
    }
  }

  // ---------- class RunnableLoadProject -------------------------------------
  class RunnableLoadProject implements Runnable {
    String name;

    RunnableLoadProject(String name) {
      this.name = name;
    }

    public void run() {
      System.out.println("loadProject(\"" + name + "\")");
      // Project and diagram names share one base, so "cycle" gives "cycle.prj" and "cycle.dia".
      projet.loadSelection(new String[]{ name + ".prj", name + ".dia", ".", "noTest" });
    }
  }

  // ---------- class RunnableDisplayComponent --------------------------------
  class RunnableDisplayComponent implements Runnable {
    String             type, name;

    RunnableDisplayComponent(String type, String name) {
      this.type = type;
      this.name = name;
    }

    public void run() {
      System.out.println("displayComponent(\"" + type + "\", \"" + name + "\")");
      // Type and name are passed in that order, as elements 0 and 1.
      Vector<String> v = new Vector<String>();
      v.addElement(type);
      v.addElement(name);
      projet.displayComponent(v);
    }
  }

  // ---------- class RunnableSetupChart ---------------------------------------
  class RunnableSetupChart implements Runnable {
    String cmd, arg;

    RunnableSetupChart(String cmd, String arg) {
      this.cmd = cmd;
      this.arg = arg;
    }

    public void run() {
      System.out.println("setupChart(\"" + cmd + "\", \"" + arg + "\")");
      Vector<String> v = new Vector<String>();
      v.addElement(cmd);
      v.addElement(arg);
      projet.setupChart(v);
    }
  }

  // ---------- class RunnableStop ---------------------------------------------
  class RunnableStop implements Runnable {
    public void run() {
      System.out.println("stop Thermoptim");
      projet.closeEditor();
      projet.setVisible(false);
      projet.dispose();
      // Ends the whole JVM, JavaFX window included, once the Projet window is disposed.
      System.exit(0);
    }
  }
}
