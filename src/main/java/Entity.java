/**
 * Subclass of GameGlobals with no members of its own.
 */
public class Entity extends GameGlobals {
}
