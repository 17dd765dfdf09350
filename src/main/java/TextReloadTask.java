/**
 * Reloads UI texts through AppCore.store's loadTexts, ignoring keyId.
 */
public final class TextReloadTask extends ActionHandler {
   public final void handle(long keyId) {
      AppCore.store.loadTexts();
   }
}
