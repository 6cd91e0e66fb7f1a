/*
 * Interface a list's container implements so the list can read its size and drive its selection,
 * scrolling, panel and title.
 */
package vft.ui;

public interface ListHost {

	public int getSize();

	public void setSelection( int id );

	public boolean isScrollable();

	public void setScrollable( boolean scrollable );

	public Component getPanel();

	public void setTitle( String title );

}
