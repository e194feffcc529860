/*
 * Checked exception that carries only a message, with no cause and no extra fields.
 */
package jes.sys.entity.owl;

public class OwlDefineException extends Exception {
	private static final long serialVersionUID = 8720218758475045597L;

	public OwlDefineException(String msg) {
		super(msg);
	}
}
