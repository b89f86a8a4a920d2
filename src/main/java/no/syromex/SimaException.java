/*
 * Checked exception that carries an application message plus optional detail text, source file and
 * line; the full constructor also takes a numeric id and an error category.
 */
package no.syromex;

public class SimaException extends Exception {

	private static final long serialVersionUID = -7258357471133972264L;
	
	public static enum type_t {
		UNKNOWN,SYSTEM,NETWORK
	}

	private int id_;
	private type_t type_;
	private String message_;
	private String detailedMessage_;
	private String file_;
	private int line_;
	
	public SimaException(String message) {
		this.message_=message;
	}

	public SimaException(String message,String detailedMessage) {
		this.message_=message;
		this.detailedMessage_=detailedMessage;
	}
	
	public SimaException(String message,String detailedMessage,String file,int line) {
		this.message_=message;
		this.detailedMessage_=detailedMessage;
		this.file_=file;
		this.line_=line;
	}
	
	public SimaException(int id,type_t type,String message,String detailedMessage,String file,int line) {
		this.id_=id;
		this.type_=type;
		this.message_=message;
		this.detailedMessage_=detailedMessage;
		this.file_=file;
		this.line_=line;		
	}
	
	public int getId() {
		return id_;
	}
	
	public type_t getType() {
		return type_;
	}
	
	/**
	 * Returns message_ because no constructor passes the message to Throwable, whose own message
	 * stays null.
	 */
	public String getMessage() {
		return message_;
	}
		
	public String getDetailedMessage() {
		return detailedMessage_;
	}
	
	public String getFile() {
		return file_;
	}
	
	public int getLine() {
		return line_;
	}
	
}
