/*
 * Keeps a high-score table as parallel name and score vectors, highest score first. The table is
 * loaded from the record store called name when the menu is built and rewritten after each new
 * entry. In list mode the keys move a cursor and back returns to the host's title. After
 * showEntryDialog, the same keyPressed builds a name by multi-tap from the host's per-digit
 * labels, and OK inserts it at its rank, trims the table to rowCount rows and saves it. paint
 * draws whichever mode is active, with the host drawing boxes, titles and footers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// The high-score table named name, kept in the record store of that name, and its name entry.
final class ListMenu extends Canvas
{

	int boxX;
	int boxY;
	int boxWidth;
	int boxHeight;
	int labelX;
	int labelY;
	int labelWidth;
	int labelHeight;
	int titleHeight;
	int titleColor;
	int textColor;
	int rowCount;
	int listHeight;
	int bottomLimit;
	int fillColor;

	private String name;
	private GameHost host;
	private Font font;
	private int backKey;
	private int okKey;
	private int minScore;
	private int titleY;
	private int itemSpacing;

	/**
	 * Index i of names and of scores is one row, and rows run from highest score to lowest.
	 */
	private Vector names;
	private Vector scores;
	private int cursor;
	private int scroll;
	/**
	 * Row of the latest entry, drawn as pressed; -1 means none.
	 */
	private int marked;

	private boolean entering;
	private int entryScore;
	private StringBuffer entryName;
	/**
	 * Multi-tap state: the last digit key, the position in that key's letters and when it was
	 * pressed; -1 makes the next digit start a new letter.
	 */
	private int tapKey;
	private int tapIndex;
	private long tapTime;

	ListMenu(String name, GameHost host, Font font, int backKey, int okKey, int minScore, int x, int y, int width, int height)
	{
		setFullScreenMode(true);
		this.name = name;
		this.host = host;
		this.font = font;
		this.backKey = backKey;
		this.okKey = okKey;
		this.minScore = minScore;
		boxX = labelX = x;
		boxY = labelY = y;
		boxWidth = labelWidth = width;
		boxHeight = labelHeight = height;
		titleHeight = font.getHeight();
		names = new Vector();
		scores = new Vector();
		marked = -1;
		entryName = new StringBuffer();
		loadTable();
	}

	final void setTitleY(int y)
	{
		titleY = y;
	}

	final void setItemSpacing(int spacing)
	{
		itemSpacing = spacing;
	}

	/**
	 * A score qualifies when it reaches minScore and either the table has room or it beats the
	 * lowest row; equalling the lowest is not enough, so against a lowest of 10, 10 fails and 11
	 * passes.
	 */
	final boolean isHighScore(int score)
	{
		if (score < minScore)
			return false;
		return scores.size() < rowCount || score > ((Integer)scores.lastElement()).intValue();
	}

	final void showEntryDialog(int score)
	{
		entering = true;
		entryScore = score;
		entryName.setLength(0);
		tapKey = -1;
	}

	final void show()
	{
		repaint();
	}

	/**
	 * Reads the first record: an int count, then that many UTF name and int score pairs. Any
	 * failure, such as a store not created yet, leaves the vectors as they were.
	 */
	private void loadTable()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(enumeration.nextRecordId())));
			for (int count = input.readInt(); count > 0; count--)
			{
				names.addElement(input.readUTF());
				scores.addElement(new Integer(input.readInt()));
			}
			store.closeRecordStore();
		}
		catch (Exception storeError)
		{
		}
	}

	/**
	 * The store is deleted and rebuilt, so it ends with a single record in the format loadTable
	 * reads.
	 */
	private void saveTable()
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e)
		{
		}
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(buffer);
			output.writeInt(names.size());
			for (int i = 0; i < names.size(); i++)
			{
				output.writeUTF((String)names.elementAt(i));
				output.writeInt(((Integer)scores.elementAt(i)).intValue());
			}
			store.addRecord(buffer.toByteArray(), 0, buffer.toByteArray().length);
			store.closeRecordStore();
		}
		catch (Exception storeError)
		{
		}
	}

	private int rowHeight()
	{
		return titleHeight + 1;
	}

	protected final void keyPressed(int key)
	{
		if (entering)
		{
			if (key >= KEY_NUM0 && key <= KEY_NUM9)
			{
				String letters = host.getMenuLabel(key - KEY_NUM0);
				long now = System.currentTimeMillis();
				// The same digit again within a second cycles that key's letters in place,
				// wrapping at the end; any other case starts a new letter unless ten are there
				// already, so pressing 5 twice quickly gives the second letter of key 5.
				if (key == tapKey && now - tapTime < 1000)
				{
					tapIndex = (tapIndex + 1) % letters.length();
				}
				else
				{
					if (entryName.length() == 10)
						return;
					tapIndex = 0;
					entryName.append(' ');
				}
				entryName.setCharAt(entryName.length() - 1, letters.charAt(tapIndex));
				tapKey = key;
				tapTime = now;
			}
			else if (key == backKey)
			{
				// Back ends any multi-tap run and deletes the last letter; with nothing left to
				// delete, it goes to the title instead.
				tapKey = -1;
				if (entryName.length() == 0)
				{
					host.returnToTitle();
					return;
				}
				entryName.setLength(entryName.length() - 1);
			}
			else if (key == okKey && entryName.length() > 0)
			{
				// rank is the first row whose score is below entryScore, so a tie goes after the
				// equal scores already there: 120 inserted into 200, 50 gets rank 1.
				int rank = 0;
				while (rank < scores.size() && ((Integer)scores.elementAt(rank)).intValue() >= entryScore)
					rank++;
				names.insertElementAt(entryName.toString(), rank);
				scores.insertElementAt(new Integer(entryScore), rank);
				// Only one row was added, so dropping the row at index rowCount brings the table
				// back to its limit.
				if (names.size() > rowCount)
				{
					names.removeElementAt(rowCount);
					scores.removeElementAt(rowCount);
				}
				saveTable();
				entering = false;
				marked = rank;
				moveCursor(rank);
			}
		}
		else if (key == backKey)
		{
			host.returnToTitle();
			return;
		}
		else if (getGameAction(key) == UP && cursor > 0)
		{
			moveCursor(cursor - 1);
		}
		else if (getGameAction(key) == DOWN && cursor < names.size() - 1)
		{
			moveCursor(cursor + 1);
		}
		repaint();
	}

	// Scrolls the rows so that the cursor row lies between the top of the rows and bottomLimit.
	private void moveCursor(int row)
	{
		cursor = row;
		int top = labelY + titleY;
		int rowTop = top + cursor * rowHeight() - scroll;
		// Example: rowHeight 13, top 30, bottomLimit 100, scroll 0 and row 6 give rowTop 108, and
		// the row's bottom at 121 passes the limit by 21, so scroll becomes 21 and the row ends at
		// 100.
		if (rowTop + rowHeight() > bottomLimit)
			scroll += rowTop + rowHeight() - bottomLimit;
		if (rowTop < top)
			scroll -= top - rowTop;
	}

	protected final void paint(Graphics g)
	{
		host.drawMenu(g);
		g.setFont(font);
		g.setClip(labelX, labelY, labelWidth, labelHeight);
		g.setColor(titleColor);
		g.drawString(name, labelX + labelWidth / 2, labelY, Graphics.TOP | Graphics.HCENTER);
		int top = labelY + titleY;

		if (entering)
		{
			g.setColor(textColor);
			g.drawString(String.valueOf(entryScore), labelX + labelWidth / 2, top, Graphics.TOP | Graphics.HCENTER);
			int fieldY = top + itemSpacing;
			// The field is a box one row plus 4 pixels high; the last letter, the one multi-tap is
			// changing, gets a filled highlight placed after the width of the letters before it.
			host.drawMenuBox(g, labelX, fieldY, labelWidth, rowHeight() + 4);
			int length = entryName.length();
			if (length > 0)
			{
				g.setColor(fillColor);
				g.fillRect(labelX + 4 + font.substringWidth(entryName.toString(), 0, length - 1), fieldY + 2, font.charWidth(entryName.charAt(length - 1)), rowHeight());
			}
			g.setColor(textColor);
			g.drawString(entryName.toString(), labelX + 4, fieldY + 3, Graphics.TOP | Graphics.LEFT);
			host.drawTitle(g, host.getMenuLabel(12));
			host.drawFooter(g, host.getMenuLabel(11));
			return;
		}

		// Narrows the clip to the list area so that rows scrolled above top or past listHeight are
		// cut off.
		g.clipRect(labelX, top, labelWidth, listHeight);
		for (int i = 0; i < names.size(); i++)
		{
			int y = top + i * rowHeight() - scroll;
			// The translate lets the host draw each row background at x 0 while it lands at
			// labelX.
			g.translate(labelX, 0);
			host.drawItemBackground(g, 0, y, labelWidth, rowHeight(), i == cursor, i == marked);
			g.translate(-labelX, 0);
			g.setColor(textColor);
			g.drawString((i + 1) + ". " + names.elementAt(i), labelX + 2, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(scores.elementAt(i).toString(), labelX + labelWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
		}
		host.drawTitle(g, host.getMenuLabel(10));
	}
}
