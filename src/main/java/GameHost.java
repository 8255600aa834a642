import javax.microedition.lcdui.Graphics;

// What GameScreen lends ListMenu: its painting, its texts and the way back to its main menu.
interface GameHost
{
	void drawMenu(Graphics g);

	void drawMenuBox(Graphics g, int x, int y, int w, int h);

	void drawTitle(Graphics g, String title);

	void drawFooter(Graphics g, String text);

	void drawItemBackground(Graphics g, int x, int y, int w, int h, boolean selected, boolean pressed);

	/**
	 * Indexes 0 to 9 give the letters that keys 0 to 9 cycle through in name entry; ListMenu uses
	 * 10 to 12 as texts.
	 */
	String getMenuLabel(int index);

	void returnToTitle();
}
