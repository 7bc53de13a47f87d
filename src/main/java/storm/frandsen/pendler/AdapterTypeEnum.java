/*
 * Names the four kinds of adapter used elsewhere, including None.
 */
package storm.frandsen.pendler;

public enum AdapterTypeEnum {
	None, Train, Update, Date;
	
	
}
