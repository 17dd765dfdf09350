public final class Timer extends ActionHandler {
    /**
     * Loads the chunk of the given key.
     */
    public final void handle(long keyId) {
        AppCore.store.loadChunk(keyId);
    }
}
