package b.b.a.a.y;

/**
 * Adds nothing to its superclass.
 */
public class d extends b.b.a.a.p.e.a_2 {
}
