/**
 * Base for objects that expose a status value, read-only outside subclasses.
 */
public abstract class Layered {
    
    public final int getStatus() {
        return status;
    }

    protected int status;
}
