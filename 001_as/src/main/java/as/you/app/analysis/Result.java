/*
 * Status record of an integer code, a message and an optional exception, with no setters; toString
 * yields only the message, so the code and cause never appear in string output.
 */
package as.you.app.analysis;

public class Result {
  private int code;
  private String message;
  private Exception cause;

  public Result(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public Result(int code, String message, Exception cause) {
    this(code, message);
    this.cause = cause;
  }
  
  public int getCode() {
    return code;
  }
  
  public String getMessage() {
    return message;
  }
  
  public Exception getCause() {
    return cause;
  }
  
  @Override
  public String toString() {
    return message;
  }
}
