/**
 * A growable array of object references kept in order, with append, positional insert and removal,
 * and lookups that compare by identity rather than equals; size is a public count of live slots.
 */
public class ObjectList {
	private Object[] items;
	private Object[] grown;
	public int size;

	public ObjectList() {
		items = new Object[20];
		size = 0;
	}

	public final void add(Object object) {
		if(size >= items.length) {
			grown = items;
			// Grows to 20 slots past the current size, so a full list of 20 moves to 40, copying
			// the live prefix first.
			items = new Object[size + 20];
			int i = 0;

			for(i = 0; i < size; ++i) {
				items[i] = grown[i];
			}

			items[size] = object;
		} else {
			items[size] = object;
		}
		++size;
	}

	public final void insert(Object object, int index) {
		// An index beyond size is ignored, and an index equal to size appends.
		if(index <= size) {
			if(size >= items.length) {
				grown = items;
				items = new Object[size + 20];
				int i = 0;

				for(i = 0; i < size; ++i) {
					items[i] = grown[i];
				}
			}

			int i = 0;

			for(i = size - 1; i >= index; --i) {
				items[i + 1] = items[i];
			}

			items[index] = object;
			++size;
		}

	}

	public final Object get(int index) {
		return index < size ? items[index] : null;
	}

	public final void removeAt(int index) {
		if(index < size) {
			for(int j = index; j < size - 1; ++j) {
				items[j] = items[j + 1];
			}

			items[size - 1] = null;
		}

		--size;
	}

	public final void remove(Object object) {
		for(int i = 0; i < size; ++i) {
			if(object == items[i]) {
				// Stepping i back rechecks the slot the shifted tail now fills, so adjacent
				// duplicates are all removed.
				removeAt(i--);
			}
		}

	}

	public final boolean isEmpty() {
		if(size == 0) {
			return true;
		} else {
			return false;
		}
}

	public final boolean contains(Object obj) {
		for(int i = 0; i < size; ++i) {
			if(items[i] == obj) {
				return true;
			}
		}

		return false;
	}
}
