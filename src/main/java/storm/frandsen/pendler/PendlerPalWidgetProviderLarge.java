/*
 * An empty subclass of PendlerPalWidgetProvider, so the large widget gets its own receiver class
 * with the same behaviour.
 */
package storm.frandsen.pendler;

public class PendlerPalWidgetProviderLarge extends PendlerPalWidgetProvider {}
