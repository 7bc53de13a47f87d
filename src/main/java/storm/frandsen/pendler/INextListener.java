/*
 * Callback with one no-argument next() step notification.
 */
package storm.frandsen.pendler;

public interface INextListener {
    void next();
}
