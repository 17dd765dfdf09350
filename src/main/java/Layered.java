/**
 * Base for objects that expose a depth value, read-only outside subclasses.
 */
public abstract class Layered {
    
    public final int getDepth() {
        return depth;
    }

    protected int depth;
}
