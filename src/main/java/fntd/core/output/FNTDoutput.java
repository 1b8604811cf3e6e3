package fntd.core.output;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingWorker;

/**
 * This class displays status info and error/warning messages.
 *
 */
public class FNTDoutput {
  static final int PROGRESS_BAR_WIDTH = 20;
  static final int WAIT_TIME_MS = 50;
  FNTDprogressThread pt;
  ScheduledExecutorService executor;
  
  public static final String  ANSI_RESET  = "\u001B[0m";
  public static final String  ANSI_BLACK  = "\u001B[30m";
  public static final String  ANSI_RED    = "\u001B[31m";
  public static final String  ANSI_GREEN  = "\u001B[32m";
  public static final String  ANSI_YELLOW = "\u001B[33m";
  public static final String  ANSI_BLUE   = "\u001B[34m";
  public static final String  ANSI_PURPLE = "\u001B[35m";
  public static final String  ANSI_CYAN   = "\u001B[36m";
  public static final String  ANSI_WHITE  = "\u001B[37m";

  /**
   * Display nothing
   */
  public static final int VERBOSE_SILENT       = -3;
  
  /**
   * Only display errors
   */
  public static final int VERBOSE_ERRORSONLY   = -2;

  /**
   * Only display errors and warnings
   */
  public static final int VERBOSE_WARNINGSONLY = -1;

  /**
   * Only display errors, warnings and low level detail
   */
  public static final int VERBOSE_NORMAL       = 0;
  /**
   * Display detailed messages
   */
  public static final int VERBOSE_DETAIL       = 1;
  /**
   * Display all messages
   */
  public static final int VERBOSE_ALL          = 2;

  /**
   * Spinning cursor characters
   */
  public static final String SPINNING_CURSOR = "|/-\\";

  /**
   * Spinning cursor steps
   */
  public static final int SPINNING_CURSOR_STEPS = 4;

  static int verboseLevelSet = VERBOSE_NORMAL;

  public void startProgressThread(CountDownLatch latch, long totalCount) {
    startProgressThread(latch, totalCount, null);
  }

  public void startProgressThread(CountDownLatch latch, long total, SwingWorker parent) {
    pt = new FNTDprogressThread(latch, total, parent);
    executor = Executors.newSingleThreadScheduledExecutor();
    executor.scheduleAtFixedRate(pt, 0, WAIT_TIME_MS, TimeUnit.MILLISECONDS);
  }

  public void stopProgressThread() {
    executor.shutdown();
  }

  /**
   * Determines if the operating system is Windows.
   * 
   * @return True if Windows, false if not.
   */
  public static boolean isWindows() {
    return System.getProperty("os.name").toLowerCase().startsWith("windows");
  }  

  
  /**
   * Determines if we should use ANSI colour scheme.
   * 
   * @return True if we use ANSI colour scheme, false if not.
   */
  public static boolean useANSI() {
    if (isWindows()) return false;
    else return true;
  }  

  /**
   * Highlight a new message.
   * 
   * @param text
   *          The text to display.
   */
  public static void startMessage(String text) {
    if (verboseLevelSet < VERBOSE_NORMAL)
      return;
    String newText = "\n### " + text;
    System.out.println(newText);
  }

  /**
   * Display a message.
   * 
   * @param text
   *          The text to display.
   * @param verboseLevel
   *          Level of output to display [Options: VERBOSE_DETAIL, VERBOSE_NORMAL].
   */
  public static void message(String text, int verboseLevel) {
    if (verboseLevel > verboseLevelSet)
      return;
    System.out.println(text);
  }

  /**
   * Highlight a warning.
   * 
   * @param text
   *          The text to display.
   */
  public static void warning(String text) {
    if (verboseLevelSet < VERBOSE_WARNINGSONLY )
      return;
    text = " ! " + text;
    if (useANSI())
      text = ANSI_PURPLE + text + ANSI_RESET;
    System.out.println(text);
  }
  /**
   * Highlight an error.
   * 
   * @param text
   *          The text to display.
   */
  
  public static void error(String text) {
    if (verboseLevelSet < VERBOSE_ERRORSONLY )
      return;
    text = " ERROR: " + text;
    if (useANSI())
      text = ANSI_RED + text + ANSI_RESET;
    System.out.println(text);
  }

  /**
   * Display 'Done' for the last message.
   */
  public static void finishMessage(boolean progressBar) {
    if (verboseLevelSet < VERBOSE_NORMAL )
      return;
    if (progressBar)
      finishProgress();
    System.out.println(" - Done.\n");
  }

  /**
   * Display a progress bar of a function's progress.
   * <p>
   * 
   * @param progess
   *          A value from 0.0 to 1.0 representing the progress.
   */
  public static void updateProgress(double progess) {
    updateProgress(progess, 0);
  }

  
  /**
   * Display a progress bar of a function's progress.
   * <p>
   * 
   * @param progess
   *          A value from 0.0 to 1.0 representing the progress.
   * @param spinningCursorPosition
   *          Position of the SPINNING_CURSOR
   */
  public static void updateProgress(double progess, int spinningCursorPosition) { 
    if (verboseLevelSet < VERBOSE_NORMAL )
      return;
    updateTextProgress(progess, spinningCursorPosition);
  }

 /**
   * Clear current progress bar. 
   *
   */
  public static void finishProgress() {
    if (verboseLevelSet < VERBOSE_NORMAL )
      return;

    String fillText = String.format("%1$" + (PROGRESS_BAR_WIDTH + 10) + "s", "");
    System.out.print("\r" + fillText + ("\r"));
  }
  
  /**
   * Display a text progress bar.
   * <p>
   * 
   * @param progressPercentage
   *          A value from 0.0 to 1.0 representing the progress.
   */
  public static void updateTextProgress(double progressPercentage, int spinningCursorPosition) {
    if (verboseLevelSet < VERBOSE_NORMAL )
      return;
    int i = 0;
 
    String startText = "";
    if ((spinningCursorPosition > 0) && (spinningCursorPosition < SPINNING_CURSOR_STEPS + 1)) {
      startText = "[" + SPINNING_CURSOR.substring(spinningCursorPosition-1, spinningCursorPosition) + "]";
    }
    if (useANSI())
      System.out.print(ANSI_BLUE + "\r" + startText + "[");
    else 
      System.out.print("\r" + startText + "[");

    for (i = 0; i <= (int) (progressPercentage * PROGRESS_BAR_WIDTH); i++) {
      System.out.print(".");
    }
    for (; i <= PROGRESS_BAR_WIDTH; i++) {
      System.out.print(" ");
    }
    if (useANSI())
      System.out.print("]" + ANSI_RESET);
    else
      System.out.print("]");
    
    
  }

}
