package b.b.a.a.y;

/**
 * Adds nothing to its superclass.
 */
public class e extends b.b.a.a.p.b_2 {
}
