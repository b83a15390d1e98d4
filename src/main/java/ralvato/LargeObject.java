/*
 * Serializable holder for a byte array; the getter and setter pass the array reference itself, so
 * callers share it.
 */
package ralvato;

import java.io.Serializable;

public class LargeObject implements Serializable {
	private static final long serialVersionUID = 6721152853625561046L;
	
	private byte[] obj = null;
	
	@edu.umd.cs.findbugs.annotations.SuppressWarnings
	public byte[] getObj() {
		return obj;
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings
	public void setObj(byte[] obj) {
		this.obj = obj;
	}
	
	
}
