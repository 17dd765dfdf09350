/**
 * A command of ImageStore's key lists: handler 0 loads a chunk, handler 1 the texts.
 */
public abstract class ActionHandler {
   public abstract void handle(long keyId);
}
