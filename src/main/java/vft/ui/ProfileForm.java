/*
 * Form of screen 2 (own picture) and of the buddy "profile": its PictureItem "picture" (added by
 * the screen's builder) is pointed at the buddy's picture by setBuddy.
 */
package vft.ui;

public class ProfileForm extends FormScreen {

	public ProfileForm(String name, String title) {
		super(name, title);
	}

	public void setBuddy(Buddy b) {
		PictureItem p = (PictureItem) getItem("picture");
		p.setBuddy(b);
		p.setPicture(b == null ? null : b.getPicture());
	}
}
