/*
 * Callback through which TrainTypeView reports the train type string a user tapped.
 */
package storm.frandsen.pendler.view;

public interface OnTrainTypeClickListener
{
	public void clicked(String type);
}
