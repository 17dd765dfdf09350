/**
 * GameMidlet subclass adding no members; all its behaviour comes from GameMidlet.
 */
public class GloftCATX extends GameMidlet {
}
