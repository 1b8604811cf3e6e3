/*
 * Reports how far a countdown has got: each run reads the latch's remaining count, moves a cursor
 * position that wraps back to 1, and sends the finished fraction to FNTDoutput and, if a
 * SwingWorker was given, to its "progress" property as a percentage.
 */
package fntd.core.output;

import java.util.concurrent.CountDownLatch;

import javax.swing.SwingWorker;

public class FNTDprogressThread implements Runnable {

  CountDownLatch latch;
  long curCount = 0;
  long totalCount;

  int spinningCursorPosition = 1;
  SwingWorker parent;

  public FNTDprogressThread(CountDownLatch latch, long totalCount, SwingWorker parent) {
    super();
    this.latch = latch;
    this.totalCount = totalCount;
    this.parent = parent;
  }

  @Override
  public void run() {
    curCount = latch.getCount();
    spinningCursorPosition++;
    if (spinningCursorPosition == FNTDoutput.SPINNING_CURSOR_STEPS + 1)
      spinningCursorPosition = 1;
    FNTDoutput.updateProgress(getProgress(), spinningCursorPosition);

    if (parent != null) {
      parent.firePropertyChange("progress", null, (int) (getProgress() * 100.0));
    }
  }

  public double getProgress() {
    // With totalCount 200 and 50 still left on the latch, this gives 150/200 = 0.75.
    return ((double) totalCount - curCount) / totalCount;
  }

}
