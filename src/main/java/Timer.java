public final class Timer extends ActionHandler {
    /**
     * Forwards the given time to the canvas's process call.
     */
    public final void pushTime(long time) {
        AppCanvas.instance.process(time);
    }
}
