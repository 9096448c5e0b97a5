package data;

/**
 * Button click callback
 *
 */
public interface BtnClickListener
{
	/**
	 * Called with the list position of the item whose button was clicked.
	 */
	void onBtnClick(int position);
}
