/*
 * Keeps a bounded list of display lines for a text box and draws it either as a page of wrapped
 * text or as one horizontally scrolling colored message. Text given to setText or replaceText is
 * stored in pendingText and passed to layoutText, which wraps it with wrapText and splitLine and
 * then trims the list to maxLines. addMessage instead appends a text-and-color pair and records
 * the text in a short history. paintLines draws one page starting at scrollOffset, and
 * canScrollDown and scrollUp move that offset by whole pages.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatBox {

	public static int charSpacing = 7;
	public static Font font;
	public int scrollX;
	public int textWidth;
	public int lineHeight = 12;
	public int originX;
	public int originY;
	public int boxWidth;
	public int boxHeight;
	public int linesPerPage;
	public int scrollOffset;
	public int maxLines = 32;
	public String pendingText = null;

	public Vector lines = new Vector();
	public Vector history = new Vector(9);

	public ChatBox(int x, int y, int width, int height) {
		// The font is static, and splitLine needs it set first.
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Each row takes lineHeight plus a one-pixel gap, so with lineHeight 12 a height of 100
		// gives 100 / 13 = 7 rows.
		linesPerPage = height / (lineHeight + 1);
		originX = x;
		originY = y;
		boxWidth = width;
		boxHeight = height;
		pendingText = "";
		// The empty string produces no lines, so the box starts empty.
		layoutText(width);
	}

	private void layoutText(int width) {
		wrapText(width, pendingText, lines);
		// Clearing pendingText after layout means it only ever holds text that is waiting to be
		// laid out.
		pendingText = null;
		trimLines();
	}

	/**
	 * Splits the text at each '\n' and then cuts each piece with repeated splitLine calls until
	 * nothing is left; an empty piece adds one empty line, and null adds nothing. For example,
	 * "ab\n\ncd" gives "ab", "" and "cd" when each piece fits.
	 */
	public static void wrapText(int width, String text, Vector lines) {
		int start = 0;
		int next = 0;
		if (text == null) {
			return;
		}
		while (start < text.length()) {
			int end = text.indexOf('\n', next);
			next = end;
			if (end == -1) {
				next = end = text.length();
			}
			// drop the '\r' of a "\r\n" line ending
			if (next > start && text.charAt(next - 1) == '\r') {
				end--;
			}
			if (start < end) {
				String s = text.substring(start, end);
				while (s.length() > 0) {
					String[] arr = splitLine(width, s);
					s = arr[1];
					lines.addElement(arr[0]);
				}
			} else {
				lines.addElement("");
			}
			// Moving past the newline makes the next search start after it, so a trailing newline
			// ends the loop and adds no empty line.
			next++;
			start = next;
		}
	}


	/**
	 * Entries added here are text-and-color pairs, the form paintScroll reads.
	 */
	private void addColoredLine(String text, int color) {
		if (text == null || text.equals("")) {
			return;
		}
		lines.addElement(new Object[]{text, new Integer(color)});
	}

	public final void paintLines(Graphics g, int color) {
		if (lines.isEmpty()) {
			return;
		}
		g.setColor(color);
		// Draws at most one page: rows from scrollOffset up to linesPerPage further on or the end
		// of the list, each indented 2 pixels and placed lineHeight + 1 pixels below the one
		// before.
		int last = lines.size();
		if (last > linesPerPage + scrollOffset) {
			last = linesPerPage + scrollOffset;
		}
		for (int i = scrollOffset; i < last; i++) {
			g.drawString((String) lines.elementAt(i), originX + 2,
					originY + (i - scrollOffset) * (lineHeight + 1), 0);
		}
	}

	/**
	 * Only the head entry is shown, shifted by scrollX, which grows by 2 pixels per call; once
	 * scrollX reaches textWidth, the entry is dropped and the next entry starts from 0.
	 */
	public final void paintScroll(Graphics g) {
		if (lines.isEmpty()) {
			return;
		}
		Game.drawBox(g, originX, originY, boxWidth, boxHeight);
		Object[] entry = (Object[]) lines.firstElement();
		String text = (String) entry[0];
		int color = ((Integer) entry[1]).intValue();
		Game.drawText(g, text, originX, originY, boxWidth, boxHeight, color, scrollX);
		scrollX += 2;
		// An estimate from the character count: 20 characters give 20 * 13 / 7 = 37.
		textWidth = text.length() * 13 / charSpacing;
		if (scrollX >= textWidth) {
			scrollX = 0;
			removeFirstLine();
		}
	}

	private void removeFirstLine() {
		if (lines.isEmpty()) {
			return;
		}
		Object entry = lines.firstElement();
		lines.removeElement(entry);
		// Removing the head shifts every line up by one, so the offset drops by one to keep the
		// same lines on screen, clamped at 0.
		scrollOffset--;
		if (scrollOffset < 0) {
			scrollOffset = 0;
		}
	}

	/**
	 * With 20 lines, 7 per page and offset 7, 20 > 14 moves the offset to 14 and returns false;
	 * the next call finds 20 > 21 false and returns true.
	 */
	public final boolean canScrollDown() {
		int total = lines.size();
		if (total > linesPerPage + scrollOffset) {
			scrollOffset += linesPerPage;
			return false;
		}
		return true;
	}

	public final void scrollUp() {
		if (scrollOffset > 0) {
			// With offset 3 and 7 lines per page, the offset goes to -4 and is clamped to 0.
			scrollOffset -= linesPerPage;
		}
		if (scrollOffset < 0) {
			scrollOffset = 0;
		}
	}

	private void resetScroll() {
		scrollOffset = 0;
	}

	private void trimLines() {
		if (lines.isEmpty()) {
			return;
		}
		while (lines.size() > maxLines) {
			// Going through removeFirstLine keeps scrollOffset in step with the lines that are
			// dropped.
			removeFirstLine();
		}
	}

	public final void setText(String text) {
		pendingText = text;
		layoutText(boxWidth);
	}

	public final void addMessage(String text, int color) {
		// With nine texts stored, the oldest is dropped first, so at most nine are kept.
		if (history.size() > 8) {
			history.removeElementAt(0);
		}
		history.addElement(text);
		addColoredLine(text, color);
		trimLines();
	}

	public final void replaceText(String text) {
		pendingText = text;
		resetScroll();
		// Clearing the lines and the scroll first makes the box show only the new text, from its
		// top.
		lines.removeAllElements();
		layoutText(boxWidth);
	}

	public static String[] splitLine(int width, String text) {
		int usedWidth = 0;
		int splitIndex = 0;
		// take characters while they fit into the width minus an 18 pixel margin
		while (usedWidth < width - 18 && splitIndex < text.length()) {
			// The check comes before the add, so the last character can run past the limit: with
			// width 100 and 6-pixel characters, 13 characters give 78 < 82 and a 14th is taken,
			// ending at 84.
			usedWidth += font.charWidth(text.charAt(splitIndex));
			splitIndex++;
		}
		return new String[]{
				text.substring(0, splitIndex),
				text.substring(splitIndex, text.length())};
	}
}
