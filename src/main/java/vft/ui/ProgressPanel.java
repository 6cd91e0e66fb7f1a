/*
 * Panel that either paints a progress dialog beneath its children or, when built with the dialog
 * disabled, sizes its expandable child panel to fill the height the other children and the command
 * bar leave free. A progress bar starts hidden and joins the children only once showProgress makes
 * it visible. The host screen is a static that setHost must supply before layoutChildren runs,
 * since layout reads the command bar from it; paint attaches the dialog to the host if that has
 * not happened yet.
 */
package vft.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Container panel with progress display capabilities.
 */
public final class ProgressPanel extends Panel {

	private static MainScreen sharedHost;
	private ProgressDialog progressDialog;
	private ProgressBar progressBar;
	
	public ProgressPanel( boolean disableProgressDialog, String title, Container cont ) {
		super(title, cont);
		
		
		progressDialog = disableProgressDialog ? null : new ProgressDialog(sharedHost, false, title);
		progressBar = new ProgressBar("pbar", "", cont);
		progressBar.setVisible(false);
	}
	
	public void layoutChildren() {
		if (progressBar.isVisible() && !contains(progressBar)) add( progressBar);
		super.layoutChildren();
		
		if (progressDialog == null) {
			Panel wrapped = null;
			int yOffset = 0;
			Vector children = getChildren();
			for (int i = 0; i < children.size(); i++) {
				Component child = (Component) children.elementAt(i);
				// Only the last expandable panel found is kept; the heights of all other children
				// are summed into yOffset.
				if (child instanceof Panel && ((Panel) child).isExpandable()) wrapped = (Panel) child;
				else yOffset += child.getHeight();
			}
			if (wrapped != null) {
				yOffset += sharedHost.getCommandBar().getBarHeight();
				// A panel 300 tall with 60 pixels of other children and a 40-pixel command bar
				// gives the wrapped panel 200.
				wrapped.setHeight(height - yOffset);
				wrapped.setWidth(width);
				wrapped.layoutChildren();
			}
		}
		
		// Centres the bar on the top edge of the command bar: with height 300, a 40-pixel command
		// bar and a 10-pixel progress bar, y is 255, so the bar spans 255 to 265.
		progressBar.setY(height - sharedHost.getCommandBar().getBarHeight() - progressBar.getHeight()/2);
	}
	
	public void showProgress( boolean justDraw) {
		progressBar.setVisible(true);
		if (progressBar.getParent() != null) progressBar.getParent().layoutChildren();
	}
	
	public ProgressBar getProgressBar() {
		return progressBar;
	}
	
	public void paint( Graphics g) {
		if (progressDialog != null) {
			if (!progressDialog.isAttached() && sharedHost != null) progressDialog.attach(sharedHost);
			progressDialog.paint(g);
		}
		
		super.paint(g);
	}
	
	public static void setHost( MainScreen host) {
		sharedHost = host;
	}

	
}
