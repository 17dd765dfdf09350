public final class Timer extends ActionHandler {
    /**
     * Loads the chunk of the given key.
     */
    public final void reloadTexts(long time) {
        AppCore.store.loadChunk(time);
    }
}
