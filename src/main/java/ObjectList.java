/**
 * Growable list of boxed longs that starts with 32 slots. addLongs wraps each value in a Long and
 * appends it, enlarging items by 32 slots whenever size reaches its length. clear nulls only the
 * used slots and then resets size to 0.
 */
public final class ObjectList {
	public Object[] items = new Object[32];

	private int growth = 32;
	public int size;

	public ObjectList() {
		this(32, 32);
	}

	private ObjectList(int initial, int growth) {
	}

	public final void clear() {
		for (int i = 0; i < size; i++) {
			items[i] = null;
		}
		size = 0;
	}

	public final void addLongs(long[] values) {
		for (int i = 0; i < values.length; i++) {
			if (size >= items.length) {
				int oldSize = items.length;
				int newSize = oldSize + growth;

				if (newSize == oldSize) {
					newSize++;
				}

				Object[] newItems = new Object[newSize];
				System.arraycopy(items, 0, newItems, 0, size);
				items = newItems;
			}
			items[size] = new Long(values[i]);
			size++;
		}
	}
}
