package unnamed;

// Base for classes with many fields packed in an Object array.
public abstract class Slots {

	public Object[] slots;

	/**
	 * Every slot starts null; subclasses fill and cast each slot by index.
	 */
	public Slots(int n) {
		slots = new Object[n];
	}
}
