/*
 * Holds a numeric error code, a message and an optional exception; toString returns only the
 * message, so the code and cause are reached only through their getters.
 */
package as.you.engine.filter;

public class FilterError {

	private int code;
	private String message;
	private Exception cause;
	
	public FilterError(int code, String message) {
		this.code=code;
		this.message=message;
	}

	public FilterError(int code, String message, Exception cause) {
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

	public String toString() {
		return message;
	}
}
