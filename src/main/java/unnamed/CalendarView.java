/*
 * Draws a month-calendar screen into an off-screen buffer, using either a grid layout or a compact
 * single-day layout. The choice is made in init from the screen and font sizes, so init must run
 * before onUpdate. The selected date lives in the shared BaoNetCanvas.calendar. Key and pointer
 * handlers move that date, then call loadDay to fetch the day's weather and title, reload per-day
 * values when the month changes, and redraw. release sets the calendar back to today and drops the
 * cached weather, icon and day values.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.fenravan.baonet.BaoNetCanvas;
import com.fenravan.baonet.TimeFormatter;

public final class CalendarView extends BaseCanvas {
	/**
	 * Weather for the selected date, looked up by loadDay; null when settings hold no entry for
	 * that day's key, which switches both layouts to their no-weather text.
	 */
	private WeatherInfo dayWeather;
	private Image icon;
	private int index;
	private int topOffset = 10;
	private int gap = 5;
	private int padding = 2;
	private int columns = 7;
	private int rows = 7;
	private int cellWidth;
	private int cellHeight;
	/**
	 * Height of the strip below the grid: one cell when an extra row fits, 0 when it does not, and
	 * later the icon height plus 5 with a floor of font height plus 5.
	 */
	private int infoHeight;
	/**
	 * One value per day of the shown month, read at dayIndex - 1; loaded only while showLunar is
	 * set, otherwise null.
	 */
	private int[] dayValues = null;
	private int year;
	private int month;
	/**
	 * Requested grid layout; init clears it when a cell cannot hold the font, which falls back to
	 * the compact layout.
	 */
	private boolean wide = false;
	private boolean showLunar = false;
	private int textShift = 0; // Horizontal shift of the selected day's number
	private int weekOffset = 0; // Grid index of the month's first day

	/**
	 * Creates the soft-button font if it is missing, because the compact layout measures and draws
	 * with it.
	 */
	public CalendarView(boolean wide) {
		super();
		this.wide = wide;
		TimeFormatter.init();

		if (BaoNetCanvas.instance.softButton == null)
			BaoNetCanvas.instance.createSoftButton();
	}

	/**
	 * Example with padding 2: contentWidth 240 gives cellWidth (240 - 4) / 7 = 33, and
	 * contentHeight 300 with titleHeight 20 gives cellHeight 276 / 8 = 34, one row being kept for
	 * the info strip.
	 */
	public final void init(int index) {
		this.index = index;
		needsRedraw = true;
		loadDay();
		year = BaoNetCanvas.calendar.year;
		month = BaoNetCanvas.calendar.month;

		if (wide) {
			cellWidth = (contentWidth - (padding << 1)) / columns;
			cellHeight = (contentHeight - (padding << 1) - titleHeight) / (rows + 1);

			if (cellWidth < 
					BaoNetCanvas.instance.getFont().stringWidth("25", -1))
				wide = false;

			// If a cell is shorter than the font, the info row is given up and the height is
			// divided by 7 instead; if it still does not fit, the grid layout is dropped.
			if (cellHeight < 
					BaoNetCanvas.instance.getFont().getCellHeight()) {
				cellHeight = (contentHeight - (padding << 1) - titleHeight) / rows;
				if (cellHeight < 
						BaoNetCanvas.instance.getFont().getCellHeight()) {
					wide = false;
				} else
					infoHeight = 0;
			} else
				infoHeight = cellHeight;

			// Extra text in each cell needs room for "25255" across or two font lines plus 5 down;
			// otherwise textShift moves the selected day's number right by one digit width, set
			// only when the cell is wide enough for "25255".
			if (wide
					&& (cellWidth > BaoNetCanvas.instance.getFont().stringWidth(
							"25255", -1) || cellHeight > 
					(BaoNetCanvas.instance.getFont().getCellHeight() << 1) + 5)) {
				showLunar = true;
			} else {
				if (cellWidth > BaoNetCanvas.instance.getFont().stringWidth("25255", -1))
					textShift = BaoNetCanvas.instance.getFont().stringWidth("5", -1);

				showLunar = false;
			}
		}

		if (wide) {
			if (showLunar)
				dayValues = BaoNetCanvas.calendar.loadDayValues(year, month);
			// The grid layout returns here, so topOffset and gap keep their values.
			return;
		}

		topOffset = BaoNetCanvas.instance.getFont().getCellHeight() / 2 + 1;
		gap = 5;

		int titleSize = BaoNetCanvas.instance.getFont().getCellHeight() << 1;
		int lunarSize = BaoNetCanvas.instance.getFont().getCellHeight() * 3;
		int weekSize = BaoNetCanvas.instance.softButton.getHeight() + titleSize;
		// Room needed by the compact layout: soft-button height plus five font lines plus the
		// title.
		int infoSize = weekSize + lunarSize + titleHeight;

		// Example: contentHeight 300 and infoSize 200 leave 100, more than 25, so topOffset grows
		// by (300 - 25 - 200) / 4 = 18; with 1 to 25 spare, gap becomes 0 and a quarter of the
		// spare is added.
		if (contentHeight - infoSize > 25) {
			gap = 5;
			topOffset += (contentHeight - gap * 5 - infoSize) / 4;
		} else if (contentHeight - infoSize <= 0) {
			topOffset = BaoNetCanvas.instance.getFont().getCellHeight() / 2 + 1;
			gap = 0;
		} else {
			gap = 0;
			topOffset += (contentHeight - infoSize) / 4;
		}
	}

	public final void onUpdate() {
		if (backBuffer == null)
			backBuffer = Image.createImage(contentWidth, contentHeight);

		Graphics g = backBuffer.getGraphics();
		g.setClip(0, 0, contentWidth, contentHeight);
		g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][0]);
		g.fillRect(0, 0, contentWidth, contentHeight);

		// Any exception ends drawing silently and leaves the buffer partly drawn.
		try {
			if (wide) {
				// Draw calendar grid
				int offsetX = padding;
				int offsetY = padding;

				// Header row background
				g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][24]);
				g.setClip(offsetX + 1, offsetY + 1, contentWidth - (padding << 1), cellHeight - 1);
				g.fillRect(offsetX + 1, offsetY + 1, contentWidth - (padding << 1) - 2, cellHeight - 1);
				g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][28]);
				g.setClip(0, 0, contentWidth, contentHeight);

				// Draws rows + 1 horizontal lines, 8 with 7 rows, so the header row and the rows
				// below it are closed top and bottom.
				for (int k = 0; k <= rows; k++) {
					g.drawLine(offsetX, offsetY, offsetX + cellWidth * columns, offsetY);

					offsetY += cellHeight;
				}

				offsetY = offsetX = padding;

				for (int k = 0; k <= columns; k++) {
					g.drawLine(offsetX, offsetY, offsetX, offsetY + cellHeight * rows);
					offsetX += cellWidth;
				}

				int posX;
				int posY;

				// Draw weekdays
				for (int i = 0; i < columns; i++) {
					posX = cellWidth / 2 + (i % columns) * cellWidth + padding;
					posY = cellHeight / 2 + (i / columns) * cellHeight + padding;

					// The first six columns are labelled "T" plus i + 2, giving T2 to T7; the
					// seventh is labelled "CN".
					if (i != 6)
						BaoNetCanvas.instance.getFont().drawString(g, posX, posY, "T" + (i + 2),
								-1, 10);
					else
						BaoNetCanvas.instance.getFont().drawString(g, posX, posY, "CN", -1, 10);
				}

				// weekOffset is also read by handlePointer, so taps use the slot layout from the
				// last draw.
				int dayIndex = 0;
				// Draw dates
				// calculate first week offset
				weekOffset = BaoNetCanvas.calendar.firstWeekday
						- BaoNetCanvas.calendar.selectedDay % 7 + 1;

				// Example: firstWeekday 0 and selectedDay 20 give 0 - 6 + 1 = -5, which becomes 2;
				// firstWeekday 3 and selectedDay 15 give 3 directly.
				if (weekOffset < 0)
					weekOffset += 7;

				int daysInMonth = TimeFormatter.daysInMonth(
						BaoNetCanvas.calendar.year, BaoNetCanvas.calendar.month);

				for (int m = 0; m < columns * rows; m++) {
					if (m >= weekOffset && dayIndex < daysInMonth) {
						dayIndex++;
						posX = cellWidth / 2 + (m % columns) * cellWidth + padding;
						// Adds 1 to the row so that day rows start below the weekday header.
						posY = cellHeight / 2 + (m / columns + 1) * cellHeight + padding;

						if (dayIndex == BaoNetCanvas.calendar.selectedDay) {
							g.setColor(BaoNetCanvas.themeColors[BaoNetCanvas.colorTheme][31]);
							g.fillRect(posX - cellWidth / 2, posY - cellHeight / 2, cellWidth + 1,
									cellHeight + 1);
						}

						if (showLunar || dayIndex == BaoNetCanvas.calendar.selectedDay) {
							String text = String.valueOf(BaoNetCanvas.calendar.dayText);

							if (dayValues != null) {
								// Values above 100 are split into remainder and quotient by 100,
								// so 1203 is shown as "3/12"; smaller values are shown as they
								// are.
								if (dayValues[dayIndex - 1] > 100) {
									text = "" + (dayValues[dayIndex - 1] % 100) + '/' +
									(dayValues[dayIndex - 1] / 100);
								} else
									text = String.valueOf(dayValues[dayIndex - 1]);
							}

							// Draw lunar date
							if (contentWidth >= 360) {
								// On screens at least 360 wide, the text sits a quarter cell right
								// of and below the centre, 5 pixels lower in portrait; narrower
								// screens put it at the cell corner.
								if (contentWidth > contentHeight) {
									BaoNetCanvas.instance.getDefaultFont().drawString(g, posX + cellWidth / 4,
											posY + cellHeight / 4, text, -1, 10);
								} else
									BaoNetCanvas.instance.getDefaultFont().drawString(g, posX + cellWidth / 4,
											posY + cellHeight / 4 + 5, text, -1, 10);
							} else {
								BaoNetCanvas.instance.getDefaultFont().drawString(g, posX + cellWidth / 2,
										posY + cellHeight / 2, text, -1, 20);
							}
						}

						// Without the extra text, the selected day's number moves to the top-left
						// corner of its highlighted cell, so it does not overlap the text drawn at
						// the other corner.
						if (!showLunar && dayIndex == BaoNetCanvas.calendar.selectedDay)
							// Draw day
							BaoNetCanvas.instance.getFont().drawString(g,
									posX - cellWidth / 2 + 1 + textShift, posY - cellHeight / 2 + 1,
									String.valueOf(dayIndex), -1, 0);
						else
							BaoNetCanvas.instance.getFont().drawString(g, posX, posY,
									String.valueOf(dayIndex), -1, 10);
					}
				}

				// The info strip starts 5 pixels below the last grid line.
				posY = rows * cellHeight + padding + 5;

				// Weather info
				if (dayWeather == null) {
					// With no weather, the lunar text is shown instead, with every '}' replaced by
					// '-'.
					String lunarDate = "H\u0110: " + BaoNetCanvas.calendar.lunarText.replace('}', '-');
					BaoNetCanvas.instance.getFont().drawString(g, contentWidth >> 1, posY + cellHeight / 2, lunarDate,
							-1, 10);
				} else {
					g.setClip(0, posY, contentWidth / 2 - 5, infoHeight);
					BaoNetCanvas.instance.getFont().drawString(g, contentWidth / 4, posY +
							BaoNetCanvas.instance.getFont().getCellHeight() / 2, DeviceChecker.provinceName, -1, 10);

					// The icon is requested again on each redraw until the loader returns it.
					icon = NewsImageLoader.getImage(dayWeather.getIconPath());

					if (icon == null)
						BaoNetCanvas.session.requestImage(dayWeather.getIconPath());

					if (icon != null) {
						g.setClip(contentWidth / 2, posY, icon.getWidth(), icon.getHeight());
						// Anchor 20 is Graphics.TOP | LEFT, so the icon's top-left corner sits at
						// the screen's horizontal centre.
						g.drawImage(icon, contentWidth / 2, posY, 20);
						g.setClip(0, 0, contentWidth, contentHeight);
						BaoNetCanvas.instance.getLargeFont().drawString(g, contentWidth / 2 + icon.getWidth() + 3, posY, 
								dayWeather.temperature, -1, 0);
						infoHeight = icon.getHeight() + 5;
					} else {
						g.setClip(0, 0, contentWidth, contentHeight);
						BaoNetCanvas.instance.getLargeFont().drawString(g, contentWidth * 3 / 4, posY, dayWeather.temperature, -1,
								2);
					}

					if (infoHeight < BaoNetCanvas.instance.getFont().getCellHeight() + 5)
						infoHeight = BaoNetCanvas.instance.getFont().getCellHeight() + 5;
				}
			} else {
				int posY = topOffset;
				
				try {
					if (dayWeather != null) {
						// With weather, the title and the selected day take the left quarter,
						// leaving the right half for the province name, icon and temperature.
						BaoNetCanvas.instance.getFont().drawString(g, contentWidth >> 2, posY, BaoNetCanvas.calendar.titleText,
								-1, 10);
						// Today
						BaoNetCanvas.instance.getFont().drawString(g, contentWidth * 3 / 4, posY,
								DeviceChecker.provinceName, -1, 10);
						posY += BaoNetCanvas.instance.getFont().getCellHeight() / 2 + gap;
						// Selected date
						BaoNetCanvas.instance.softButton.drawString(g, contentWidth >> 2, posY +
								BaoNetCanvas.instance.softButton.getHeight() / 2,
								String.valueOf(BaoNetCanvas.calendar.selectedDay), -1, 10);

						if (dayWeather != null) {
							icon = NewsImageLoader.getImage(dayWeather.getIconPath());

							if (icon == null)
								BaoNetCanvas.session.requestImage(dayWeather.getIconPath());

							if (icon != null) {
								g.setClip(contentWidth / 2, posY, icon.getWidth(), icon.getHeight());
								g.drawImage(icon, contentWidth / 2, posY, 20);
								g.setClip(0, 0, contentWidth, contentHeight);

								// Narrow screens: split the temperature range over two lines
								if (BaoNetCanvas.screenWidth < 176) { 
									// Assumes a "night-day" range: the part after '-' is drawn
									// first and the part before it one line lower. With no '-',
									// indexOf gives -1, so the whole string is drawn first and an
									// empty one below it.
									int dashIndex = dayWeather.temperature.indexOf('-');
				
									String tempPart = dayWeather.temperature.substring(dashIndex + 1).trim();
									// Draw day temperature
									BaoNetCanvas.instance.getLargeFont().drawString(g, contentWidth / 2 + icon.getWidth() + 3, posY, 
											tempPart, -1, 0);
				
									// Draw night temperature
									tempPart = dayWeather.temperature.substring(0, Math.max(dashIndex, 0)).trim();
									posY += BaoNetCanvas.instance.getLargeFont().getCellHeight() + 2;
				
									BaoNetCanvas.instance.getLargeFont().drawString(g, contentWidth / 2 + icon.getWidth() + 3, posY,
											tempPart, -1, 0);
								} else {
									BaoNetCanvas.instance.getLargeFont().drawString(g, contentWidth / 2 + icon.getWidth() + 3, posY, 
											dayWeather.temperature, -1, 0);
								}
							} else {
								g.setClip(0, 0, contentWidth, contentHeight);
								// Draw temperature
								BaoNetCanvas.instance.getLargeFont().drawString(g, contentWidth * 3 / 4, posY, dayWeather.temperature,
										-1, 2);
							}
						} else {
							// Only reached if dayWeather is null inside a block that already
							// checked it is non-null. The strip image is offset by
							// ContentCache.spareCounter frames of width frameSize, and the clip shows
							// only one frame.
							Image image = BaoNetCanvas.images[1];
							int frameSize = image.getHeight();
							// Draw the current frame of the strip image
							g.setClip(contentWidth * 3 / 4 - frameSize / 2, 10, frameSize, frameSize);
							g.drawImage(image, contentWidth * 3 / 4 - frameSize / 2 - frameSize * ContentCache.spareCounter, 10, 20);
							g.setClip(0, 0, contentWidth, contentHeight);
						}
					} else {
						BaoNetCanvas.instance.getFont().drawString(g, contentWidth >> 1, posY, BaoNetCanvas.calendar.titleText,
								-1, 10);
						posY += BaoNetCanvas.instance.getFont().getCellHeight() / 2 + gap;
						// Selected date
						BaoNetCanvas.instance.softButton.drawString(g, contentWidth >> 1, posY +
								BaoNetCanvas.instance.softButton.getHeight() / 2,
								String.valueOf(BaoNetCanvas.calendar.selectedDay), -1, 10);
					}
					
					// Steps past the soft-button-sized day number and half a font line, plus two
					// gaps.
					posY += BaoNetCanvas.instance.softButton.getHeight() +
							BaoNetCanvas.instance.getFont().getCellHeight() / 2 + (gap << 1);
					
					// Month/Year
					BaoNetCanvas.instance.getFont().drawString(g, contentWidth >> 1, posY, BaoNetCanvas.calendar.monthLabel.concat("/")
							.concat(BaoNetCanvas.calendar.yearLabel), -1, 10);

					// The week and lunar lines are drawn only on content wider than 200.
					if (contentWidth > 200) {
						posY += BaoNetCanvas.instance.getFont().getCellHeight() + (gap << 1) + 5;

						// Week date
						BaoNetCanvas.instance.getLargeFont().drawString(g, contentWidth >> 1, posY, BaoNetCanvas.calendar.weekLabel,
								-1, 10);
						posY += BaoNetCanvas.instance.getFont().getCellHeight() + gap;

						// Lunar date
						BaoNetCanvas.instance.getFont().drawString(g, contentWidth >> 1, posY,
								BaoNetCanvas.calendar.lunarText.replace('}', '-'), -1, 10);
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Masks are tested in order and the first match wins, so a code with several bits set takes
	 * the earliest branch. The first argument of moveCursor steps by days, and the next two step
	 * by the units the comment below names. Codes that match no mask cause no redraw.
	 */
	public final void onKeyAction(int keyCode) {
		boolean needRedraw = true;

		// Step by a day, a week, a month or a year, or go back to today
		if ((keyCode & 0x8004) != 0) {
			BaoNetCanvas.calendar.moveCursor(-1, 0, 0);
		} else if ((keyCode & 0x20008) != 0) {
			BaoNetCanvas.calendar.moveCursor(1, 0, 0);
		} else if ((keyCode & 0x2001) != 0) {
			BaoNetCanvas.calendar.moveCursor(-7, 0, 0);
		} else if ((keyCode & 0x80002) != 0) {
			BaoNetCanvas.calendar.moveCursor(7, 0, 0);
		} else if ((keyCode & 0x1000) != 0) {
			BaoNetCanvas.calendar.moveCursor(0, -1, 0);
		} else if ((keyCode & 0x4000) != 0) {
			BaoNetCanvas.calendar.moveCursor(0, 1, 0);
		} else if ((keyCode & 0x40000) != 0) {
			BaoNetCanvas.calendar.moveCursor(0, 0, -1);
		} else if ((keyCode & 0x100000) != 0) {
			BaoNetCanvas.calendar.moveCursor(0, 0, 1);
		} else if ((keyCode & 0x400000) != 0) {
			BaoNetCanvas.calendar.setDate(TimeFormatter.now());
		} else
			needRedraw = false;

		if (needRedraw) {
			DeviceChecker.refreshWelcomeEntry();

			loadDay();

			// Per-day values are reloaded only when the month or year changes, so moving within a
			// month reuses them.
			if (BaoNetCanvas.calendar.year != year || BaoNetCanvas.calendar.month != month) {
				year = BaoNetCanvas.calendar.year;
				month = BaoNetCanvas.calendar.month;

				if (showLunar)
					dayValues = BaoNetCanvas.calendar.loadDayValues(year, month);
			}

			// Redraws at once into the back buffer rather than setting needsRedraw.
			onUpdate();
		}
	}

	public final boolean handlePointer(int x, int y) {
		if (super.handlePointer(x, y))
			return true;

		if (isPointInContent(x, y)) {
			// Cells are found by scanning columns, then rows 1 to rows - 1; a tap outside every
			// cell falls through and returns false.
			for (int i = 0; i < columns; i++) {
				int startX = i * cellWidth + padding;
				int endX = startX + cellWidth;

				if (x >= startX && x <= endX) {
					for (int j = 1; j < rows; j++) {
						// The row hit test adds menuHeight and popupOffset to the grid
						// origin, which drawing does not. Row 0 is the weekday header and is never
						// hit.
						int startY = j * cellHeight + menuHeight + popupOffset + padding;
						int endY = startY + cellHeight;

						if (y >= startY && y <= endY) {

							// Turns the tapped slot into a day step, using the weekOffset set by
							// the last draw: the slot's day of the month less the selected day.
							int dayStep = (j - 1) * columns + i;
							dayStep -= weekOffset + BaoNetCanvas.calendar.selectedDay - 1;
							BaoNetCanvas.calendar.moveCursor(dayStep, 0, 0);

							DeviceChecker.refreshWelcomeEntry();

							loadDay();

							if (BaoNetCanvas.calendar.year != year || BaoNetCanvas.calendar.month != month) {
								year = BaoNetCanvas.calendar.year;
								month = BaoNetCanvas.calendar.month;

								if (showLunar)
									dayValues = BaoNetCanvas.calendar.loadDayValues(year, month);
							}

							onUpdate();
							// Returns false even after handling the tap.
							return false;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * The title is the date label followed by ", " and the month number. The weather table is
	 * keyed by the calendar's day key, which is also stored in DeviceChecker. todayIcon is -1 when
	 * there is no entry.
	 */
	private void loadDay() {
		title = new StringBuffer(BaoNetCanvas.calendar.dateLabel).
				append(", ").append(BaoNetCanvas.calendar.month).toString();

		DeviceChecker.todayKey = BaoNetCanvas.calendar.getTodayKey();

		dayWeather = (WeatherInfo) BaoNetCanvas.settings.weather.get(DeviceChecker.todayKey);

		if (dayWeather != null) {
			DeviceChecker.todayIcon = dayWeather.iconCode;
			// Asks for the icon early, so that onUpdate may find it already loaded.
			BaoNetCanvas.session.requestImage(dayWeather.getIconPath());
		} else
			DeviceChecker.todayIcon = -1;
	}

	public final int getSelectedIndex() {
		return index;
	}

	public final void setSelectedIndex(int index) {
		this.index = index;
	}

	public final void release(int width) {
		super.release(width);
		// Resets the shared calendar to today, so the next init starts from the current date.
		BaoNetCanvas.calendar.setDate(TimeFormatter.now());
		dayValues = null;
		dayWeather = null;
		icon = null;
	}
}
