/*
 * Identifies a list item by kind, optional index and optional payload, compared field by field
 * through matches.
 */
package app.discussion;

public class ItemKey {
	public final int kind;
	public int index;
	public Object payload;

	public ItemKey(int kind) {
		this.kind = kind;
	}

	public ItemKey(int kind, int index) {
		this.kind = kind;
		this.index = index;
	}

	public ItemKey(int kind, Object payload) {
		this.kind = kind;
		this.payload = payload;
	}

	public ItemKey(int kind, int index, Object payload) {
		this.kind = kind;
		this.index = index;
		this.payload = payload;
	}

	/**
	 * Payloads match when both are null or equal by equals; other must be non-null.
	 */
	public boolean matches(ItemKey other) {
		return kind==other.kind && index==other.index && ((payload==null && other.payload==null) || (payload!=null && payload.equals(other.payload)));
	}
}
