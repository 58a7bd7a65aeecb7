/*
 * Starts the Swing signing window from two command-line arguments, using a Windows key loader.
 */
package info.zalveria.pdfsigner;

import javax.swing.JFrame;

public class Main {

  public static void main(String[] args) {

    JFrame frame = new JFrame("Digitální podpis");

    // Exactly two arguments are read, so fewer than two makes this line throw.
    MainWindow mainWin = new MainWindow(args[0], args[1], new KeyLoaderImpl());
    frame.setContentPane(mainWin.getMainPanel());
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.pack();
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
    mainWin.setMainFrame(frame);
    mainWin.init();

  }
}
