/*
 * Carries one item published by a SwingWorker, made of a type code and a message text that is
 * empty when only the type is given.
 */
package fntd.core.output;

/**
 * Holds a message published by a Java SwingWorker.
 *
 */
public class FNTDworkerPublish {

  /**
   * Each type code is a distinct power of two, so each one sets its own bit.
   */
  public static final int TYPE_MESSAGE         = 1;
  public static final int TYPE_START_MESSAGE   = 2;
  public static final int TYPE_FINISH_MESSAGE  = 4;
  public static final int TYPE_WARNING         = 8;
  public static final int TYPE_ERROR           = 16;
  public static final int TYPE_PROGRESS_ON     = 32;
  public static final int TYPE_PROGRESS_OFF    = 64;
  
  int type;
  String message;
  
  public FNTDworkerPublish(int type) {
    this.type = type;
    this.message = "";
  }

  public FNTDworkerPublish(int type, String message) {
    this.type = type;
    this.message = message;
  }

public int getType() {
	return type;
}

public String getMessage() {
	return message;
}
}
