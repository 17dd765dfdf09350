public final class CacheKey {
	/**
	 * The seed is unused; callers set index before each lookup, and equal indexes hash alike.
	 */
	int index = 0;

	public CacheKey(int seed) {

	}

	public final boolean equals(Object obj) {
		if (obj instanceof CacheKey) {
			CacheKey key = (CacheKey) obj;
			if (key.index == this.index) {
				return true;
			}
		}
		return false;
	}

	public final int hashCode() {
		return index;
	}
}
