public final class CacheKey {
	/**
	 * The seed is unused so key stays 0; every instance is therefore equal to every other and
	 * hashes alike.
	 */
	int key = 0;

	public CacheKey(int seed) {

	}

	public final boolean equals(Object obj) {
		if (obj instanceof CacheKey) {
			CacheKey key = (CacheKey) obj;
			if (key.key == this.key) {
				return true;
			}
		}
		return false;
	}

	public final int hashCode() {
		return key;
	}
}
