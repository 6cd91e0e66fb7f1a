package vft.ui;

import javax.microedition.lcdui.Graphics;

public interface Drawable {

    int getHeight();

    int getWidth();

    void draw(Graphics g, int x, int y, int anchor);

}
