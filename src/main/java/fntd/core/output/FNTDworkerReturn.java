package fntd.core.output;

/**
 * Return codes of Java SwingWorker tasks.
 *
 */
public class FNTDworkerReturn {
  public final static Integer ALL_OK = 0;  
}
