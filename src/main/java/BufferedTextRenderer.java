/*
 * Renders pages of text from Game.reader into four off-screen images on a low-priority worker
 * thread, and runs text searches on the same thread. Callers ask for a page by byte offset through
 * requestNextLine or requestPrevLine. These cancel and wait out any running job, then either reuse
 * a buffer whose recorded start or end offset matches, or pick the next or previous ring slot and
 * wake the worker through the shared mode field and Signal. The worker wraps bytes into lines,
 * drawing down from the top when reading forward and up from the bottom when reading backward,
 * then records each buffer's start and end offsets in lineNumbers and offsets. prepare must run
 * with a layout before any page is rendered, since line metrics and break characters come from it.
 */
import javax.microedition.lcdui.Graphics;

public class BufferedTextRenderer implements Runnable {
	/**
	 * Worker job codes held in mode; 0 means idle, and the request methods wait for it before
	 * starting new work.
	 */
	private static final int MODE_LINE_FWD = 1;
	private static final int MODE_LINE_BACK = 2;
	private static final int MODE_SEARCH = 4;
	private static final int MODE_RESET = 5;

	/**
	 * Chunk size for search reads, chosen by the constructor from the runtime's total memory.
	 */
	private static int bufferSize;
	public final int bufferCount = 4;

	/**
	 * Per-buffer start offset of the rendered page, or -1 when the slot holds nothing valid;
	 * offsets holds the matching end offset.
	 */
	public int lineNumbers[] = new int[bufferCount];
	public int offsets[] = new int[bufferCount];
	public javax.microedition.lcdui.Image[] buffers = new javax.microedition.lcdui.Image[bufferCount];
	public javax.microedition.lcdui.Graphics[] graphics = new javax.microedition.lcdui.Graphics[bufferCount];
	/**
	 * Slot the next render writes to, and after a request returns, the slot the caller should
	 * show.
	 */
	public int bufferIndex = 0;

	/**
	 * Set by waitIdle and cancelLoad so the worker's page and search loops stop early; cleared
	 * when a new job is queued.
	 */
	private boolean cancelled;
	private boolean stopped;
	private int mode;
	/**
	 * Offset to render from: the page start when going forward, the page end when going backward.
	 */
	public int requestedLine;

	/**
	 * Index in the line buffer where the current line may be broken; fitWords shifts it when it
	 * inserts spaces ahead of it.
	 */
	private int breakPos;
	private String pendingString;
	private DataReader reader;
	/**
	 * Flags, indexed by encoded byte value, for characters after which a word may be hyphenated.
	 */
	private boolean breakChars[] = new boolean[256];
	private int dashWidth;
	private Thread thread;
	private Signal signal;

	public static int linesPerPage;
	/**
	 * Search progress for the display, scaled 0 to 70 as the search read advances through the
	 * file.
	 */
	public static int searchProgress;
	public int searchPosition;
	public String searchText;
	public TextRenderer layout;

	public BufferedTextRenderer(int width, int height) {
		ReaderUtil.collectGarbage();
		// Example: a runtime reporting 2,000,000 bytes total gets 4096-byte search chunks, and one
		// reporting 200,000 gets 512.
		bufferSize = Runtime.getRuntime().totalMemory() > 300000 ? 4096 : 512;

		signal = new Signal();
		cancelled = false;
		stopped = false;
		mode = 0;
		pendingString = null;
		reader = null;
		searchPosition = 0;
		searchText = null;

		for (int i = 0; i < bufferCount; ++i) {
			buffers[i] = javax.microedition.lcdui.Image.createImage(ReaderUtil.roundUpTo8(width), height);
			graphics[i] = buffers[i].getGraphics();
		}

		resetLineIndex();

		thread = new Thread(this);
		// Priority is lowered after start, so rendering yields to higher-priority threads.
		thread.start();
		thread.setPriority(Thread.MIN_PRIORITY);
	}

	/**
	 * Publishes the job and wakes the worker; the worker also calls this with 0 to report that it
	 * is idle.
	 */
	private void setMode(int m) {
		mode = m;
		signal.signal();
	}

	public final void resetLineIndex() {
		for (int i = 0; i < bufferCount; ++i) {
			lineNumbers[i] = -1;
			offsets[i] = -1;
		}
	}

	/**
	 * Counts whole rows that fit: the extra pixel and one gap mean the last row needs no trailing
	 * gap, and the status bar and top indent take their height away. Example: height 320, gap 2,
	 * no status bar, no indent and a 14-pixel line give 323 / 16 = 20 rows.
	 */
	private final void computeLinesPerPage() {
		int h = Game.screenHeight + 1 + Game.lineGap;
		if (Game.statusPosition != 0) {
			h -= Game.statusBarHeight + 1;
		}
		if (Game.indentTop) {
			--h;
		}
		linesPerPage = h / (layout.lineHeight + Game.lineGap);
	}

	public final void prepare(TextRenderer l) {
		if (l != null) {
			layout = l;
		}
		// Width of the dash drawn at a hyphen break, reserved when deciding whether a hyphen break
		// point still fits.
		dashWidth = layout.measureByte((byte) '-');

		for (int i = 0; i < 256; ++i) {
			breakChars[i] = false;
		}

		byte[] table = null;
		// With a primary charset, characters at 128 and above are mapped through its table, so the
		// flag lands on the byte value the reader will return.
		if (layout.primaryCharset > 0) {
			table = TextCodec.charsetTables[layout.primaryCharset - 1];
		}
		int count = ReaderUtil.strings[98].length();
		for (int i = 0; i < count; ++i) {
			char ch = ReaderUtil.strings[98].charAt(i);
			if (ch >= 128 && table != null) {
				breakChars[table[ch - 128] & 255] = true;
			} else {
				breakChars[ch] = true;
			}
		}

		// Metrics change with the layout, so cached pages are dropped.
		computeLinesPerPage();
		resetLineIndex();
	}

	public final void release() {
		layout = null;
		ReaderUtil.collectGarbage();
	}

	public final boolean requestNextLine(int ln) {
		// The same forward page is already being rendered and is not cancelled, so the caller just
		// waits on it.
		if (mode == MODE_LINE_FWD && requestedLine == ln && !cancelled) {
			return true;
		}

		waitIdle();

		// A cached page starting at ln is made current, and false tells the caller nothing needs
		// rendering; -2 matches no end offset.
		if (findBuffer(ln, -2)) {
			return false;
		}

		// Otherwise the next ring slot is overwritten, so the page before it stays cached.
		++bufferIndex;
		if (bufferIndex == bufferCount) {
			bufferIndex = 0;
		}

		requestedLine = ln;
		cancelled = false;

		setMode(MODE_LINE_FWD);

		return true;
	}

	public final boolean requestPrevLine(int ln) {
		if (mode == MODE_LINE_BACK && requestedLine == ln && !cancelled) {
			return true;
		}

		waitIdle();

		// Going back, the page wanted is the one ending at ln, so only end offsets are matched.
		if (findBuffer(-2, ln)) {
			return false;
		}

		--bufferIndex;
		if (bufferIndex < 0) {
			bufferIndex = bufferCount - 1;
		}

		requestedLine = ln;
		cancelled = false;

		setMode(MODE_LINE_BACK);

		return true;
	}

	public final void startSearch(String text, int offset) {
		waitIdle();
		searchProgress = 0;
		searchPosition = offset;
		searchText = text;
		cancelled = false;
		setMode(MODE_SEARCH);
	}

	/**
	 * Cancels the running job and flushes the reader so a pending stream read gives up. It then
	 * polls every 50 ms until the worker sets mode back to 0; any exception ends the wait
	 * silently.
	 */
	public final void waitIdle() {
		cancelled = true;

		try {
			if (Game.reader != null) {
				Game.reader.flush();
			}

			while (mode != 0) {
				Thread.sleep(50);
			}
		} catch (Exception ignored) {
		}
	}

	public final void cancelLoad() {
		cancelled = true;
		Game.reader.flush();
	}

	/**
	 * Held under the reader's lock. Example: offset 5000 in a 20000-byte file gives 25; an empty
	 * file reports 100.
	 */
	private int progressPercent(int i) {
		synchronized (Game.reader) {
			if (Game.reader.length > 0) {
				return i * 100 / Game.reader.length;
			}
			return 100;
		}
	}

	// Widens the gaps between words until the line fills the width; returns the number of spaces inserted.
	private int fitWords(byte[] buf, int end, int len, int width, int spacew) {
		int length = 0;

		int w = layout.measureBytes(buf, end);
		// Trailing spaces are dropped from both the end and the measured width, so they are not
		// widened.
		while (end > 0 && buf[end - 1] == 32) {
			--end;
			w -= spacew;
		}

		int i = 0;
		// Leading spaces are skipped; beginning is where each new pass over the gaps restarts.
		while (i < end && buf[i] == 32) {
			++i;
		}

		int beginning = i;
		int retries = 0;

		// Each step duplicates the space after the next word and shifts the rest of the line right
		// by one. It stops when one more space would exceed the width or the line reaches 95
		// bytes. Example: width 100, text 80 and space 5 insert four spaces, leaving 100.
		while (w + spacew <= width && len < 95) {
			while (i < end && buf[i] != 32) {
				++i;
			}

			if (i != end) {
				int n = len - i + 1;
				if (n > 0) {
					System.arraycopy(buf, i, buf, i + 1, n);
				}
				++end;
				++len;
				++length;

				// The pending break point sits after the insertion, so it moves with the shifted
				// bytes.
				if (i <= breakPos) {
					++breakPos;
				}

				while (i < end && buf[i] == 32) {
					++i;
				}

				// After the last gap the pass wraps back to the first word, spreading extra spaces
				// evenly.
				if (i >= end) {
					i = beginning;
				}

				w += spacew;
			} else {
				// No gap was found from i onwards; after three restarts, as on a line with a
				// single word, widening stops.
				if (++retries != 3) {
					i = beginning;
				} else {
					break;
				}
			}
		}

		return length;
	}

	/**
	 * Paints alternating background and stripe bands, one per text row, starting under a top
	 * status bar. The first band gains a pixel when the top is indented, matching the row offset
	 * used in run.
	 */
	private void drawBackground(javax.microedition.lcdui.Graphics gc) {
		gc.setClip(0, 0, Game.screenWidth, Game.screenHeight);

		int h = layout.lineHeight + Game.lineGap;
		int y = 0;

		if (Game.statusPosition == 1) {
			y += Game.statusBarHeight;
		}

		int i = 0;
		while (y < Game.screenHeight) {
			if ((i & 1) == 0) {
				gc.setColor(ReaderUtil.palette[Game.backgroundPalette]);
			} else {
				gc.setColor(ReaderUtil.palette[Game.stripePalette]);
			}

			gc.fillRect(0, y, Game.screenWidth, h + 1);

			y += h;
			if (i == 0 && Game.indentTop) {
				++y;
			}
			++i;
		}
	}

	public final void run() {
		// Line buffer; a line is cut once it passes 95 bytes and fitWords stops at 95, which keeps
		// writes inside its 100 bytes.
		byte[] buf = new byte[100];
		int len;
		int lineno;
		int breakMode, oldBreakMode;
		int i;

		try {
			breakMode = oldBreakMode = 0;
			while (!stopped) {
				MIDlet1.game.resetTimer();

				// Blocks until a request or setMode wakes the thread.
				signal.waitForSignal(Integer.MAX_VALUE);

				switch (mode) {
				case MODE_LINE_BACK:
				case MODE_LINE_FWD:
					// Offsets past the end are clamped, so a forward request there draws only the
					// EOF marker.
					if (requestedLine >= Game.reader.length) {
						requestedLine = Game.reader.length;
					}
					Game.reader.seek(requestedLine);

					boolean cont = false;
					boolean lineBreak = false;
					int lineLength = 0;
					int drawLineOfs_x;
					int drawLineOfs_y;
					breakPos = 0;
					int breakPos_old = 0;
					int lineWidth = 0;
					int lastCR = 0;
					// newNdx is true for forward reading, where bytes arrive in text order; when
					// reading backward, they arrive last first and rows fill from the bottom.
					boolean newNdx = mode == MODE_LINE_FWD;
					boolean skipchar;
					boolean eof = false;
					int nmtab = 0;
					boolean lastSpace = false;
					// Set after a sentence end: a space goes in before the next character and the line is not justified.
					boolean keepDotsLen = false;
					int renderWidth = layout.measureByte((byte) ' ');
					if (renderWidth < 0) {
						renderWidth = 1;
					}

					// i is the right margin kept clear for the scrollbar, drawLineOfs_x is the
					// left indent, and len is the y of the first row below any indent and top
					// status bar.
					i = Game.scrollbar ? 3 : 0;
					drawLineOfs_x = Game.indentLeft ? 1 : 0;
					len = Game.indentTop ? 1 : 0;
					if (Game.statusPosition == 1) {
						len += Game.statusBarHeight + 1;
					}
					lineno = 0;

					// A plain fill is used when the layout has a mode, colours are inverted or
					// both band colours are equal; otherwise the background is striped.
					if (layout.mode != 0 || Game.invertColors || Game.backgroundPalette == Game.stripePalette) {
						ReaderUtil.fillImageColor(buffers[bufferIndex], graphics[bufferIndex], layout.bgColor);
					} else {
						drawBackground(graphics[bufferIndex]);
					}

					graphics[bufferIndex].setClip(0, 0, Game.screenWidth, Game.screenHeight);

					if (Game.reader.length != requestedLine || mode != MODE_LINE_FWD) {
						while (lineno < linesPerPage) {
							if (cancelled) {
								break;
							}
							if (lineBreak) {
								break;
							}
							if (eof) {
								break;
							}

							if (newNdx) {
								// A sentence end left by the previous line becomes a visible space
								// at the start of this one.
								if (keepDotsLen) {
									buf[lineLength] = 32;
									++lineLength;
									keepDotsLen = false;
									lineWidth += layout.measureByte((byte) 32);
								}

								eof = !Game.reader.readInto(buf, lineLength);
							} else {
								eof = !Game.reader.readBackInto(buf, lineLength);
							}

							if (!eof) {
								skipchar = false;
								cont = true;

								// With stripCr, a line ending in '-' before its CR or lone LF
								// rejoins the split word: the dash is overwritten by an LF that is
								// skipped below. With hyphenation on, that place becomes a hyphen
								// break point; otherwise the earlier break point is restored.
								if (Game.stripCr && (buf[lineLength] == 13 || buf[lineLength] == 10 && lastCR == 0) && lineLength >= 1 && buf[lineLength - 1] == '-') {
									--lineLength;
									buf[lineLength] = 10;
									lastCR = buf[lineLength + 1] == 13 ? 1 : 0;
									if (!Game.hyphenate) {
										breakPos = breakPos_old;
										breakMode = oldBreakMode;
									} else {
										breakPos_old = breakPos;
										oldBreakMode = breakMode;
										breakPos = lineLength;
										breakMode = 1;
									}
								} else if (buf[lineLength] == 10) {
									if (lastCR == 0) {
										buf[lineLength] = 13;
										cont = false;
									}
								}

								if (buf[lineLength] == 10 || buf[lineLength] == 0) {
									skipchar = true;
								} else if (buf[lineLength] == 12) {
									lineBreak = true;
									buf[lineLength] = 13;
								} else if (buf[lineLength] == 9) {
									buf[lineLength] = 32;
									nmtab = 0;
								} else if (buf[lineLength] == 13) {
									lastCR = cont ? 1 : 0;

									if (Game.keepDots && lineLength > 1 && buf[lineLength - 1] == '.' && (buf[lineLength - 2] < '.' || buf[lineLength - 2] > '9')) {
										keepDotsLen = true;
										skipchar = false;
									} else if (Game.collapseSpaces) {
										if (nmtab == 0) {
											buf[lineLength] = 32;
											nmtab = 1;
										} else if (nmtab == 1) {
											nmtab = 2;

											if (Game.keepDots) {
												keepDotsLen = true;
											}
										} else {
											skipchar = true;
										}
									} else if (Game.keepDots) {
										keepDotsLen = true;
									}
								} else {
									if (buf[lineLength] != 32) {
										nmtab = 0;
									}

									lastCR = 0;
								}

								// Under keepDots, a space after a sentence-ending period also
								// becomes a line break.
								if (buf[lineLength] == 32) {
									if (Game.keepDots) {
										if (lineLength > 1 && buf[lineLength - 1] == '.' && (buf[lineLength - 2] < '.' || buf[lineLength - 2] > '9')) {
											buf[lineLength] = 13;
											keepDotsLen = true;
											skipchar = false;
										}
									}
								}

								if (!skipchar) {
									// trimSpaces drops spaces at the start of a line and repeated
									// spaces.
									if (Game.trimSpaces && buf[lineLength] == 32) {
										if (lineLength == 0) {
											skipchar = true;
										} else if (lastSpace) {
											skipchar = true;
										} else {
											lastSpace = true;
										}
									} else {
										lastSpace = false;
									}
								}

								if (!skipchar) {
									// A hyphen break is allowed after a break character inside a
									// word, but only while the line still has room for the dash.
									if (Game.hyphenate && lineLength > 1 && breakChars[buf[lineLength - 1] & 255] && buf[lineLength - 2] != 32 && lineWidth < Game.screenWidth - i - dashWidth - drawLineOfs_x) {
										breakPos_old = breakPos;
										oldBreakMode = breakMode;
										breakPos = lineLength;
										breakMode = 1;
									}
									// Spaces and line ends are break points at their own position;
									// reading backward, punctuation is one too, while forward it
									// sets a break just after itself further down.
									if (buf[lineLength] == 32 || buf[lineLength] == 13 || !newNdx && (buf[lineLength] == '.' || buf[lineLength] == ',' || buf[lineLength] == '-' || buf[lineLength] == '?')) {
										breakPos_old = breakPos;
										oldBreakMode = breakMode;
										breakPos = lineLength;
										breakMode = 0;
									}

									lineWidth += layout.measureByte(buf[lineLength]);

									// The line is full, too long for the buffer or ended by a line
									// break, so it is drawn up to the last break point, or whole
									// when there is none.
									if (lineLength > 95 || lineWidth > Game.screenWidth - i - drawLineOfs_x || buf[lineLength] == 13) {
										if (breakPos > 0) {
											drawLineOfs_y = breakPos;
										} else {
											drawLineOfs_y = lineLength;
											breakPos = drawLineOfs_y;
										}

										if (newNdx) {
											// For a hyphen break, the dash temporarily replaces
											// the byte at the break and is drawn as the line's
											// last byte; the byte is then restored for the carried
											// remainder.
											if (breakPos > 0 && breakMode != 0) {
												byte tmp = buf[drawLineOfs_y];
												buf[drawLineOfs_y] = '-';
												if (Game.justify && !keepDotsLen) {
													int added = fitWords(buf, drawLineOfs_y + 1, lineLength, Game.screenWidth - i - drawLineOfs_x, renderWidth);
													drawLineOfs_y += added;
													lineLength += added;
												}
												layout.drawBytes(graphics[bufferIndex], drawLineOfs_x, lineno * (layout.lineHeight + Game.lineGap) + len, buf, 0, drawLineOfs_y + 1, false);
												buf[drawLineOfs_y] = tmp;
											} else {
												if (Game.justify && !keepDotsLen) {
													int added = fitWords(buf, drawLineOfs_y, lineLength, Game.screenWidth - i - drawLineOfs_x, renderWidth);
													drawLineOfs_y += added;
													lineLength += added;
												}
												layout.drawBytes(graphics[bufferIndex], drawLineOfs_x, lineno * (layout.lineHeight + Game.lineGap) + len, buf, 0, drawLineOfs_y, false);
											}
										} else {
											if (breakPos > 0 && breakMode == 1) {
												// Backward rows are placed from the bottom up; at a
												// hyphen break, the dash written at the break stays
												// in the buffer as the first carried byte for the
												// row drawn above.
												layout.drawBytes(graphics[bufferIndex], drawLineOfs_x, (linesPerPage - lineno - 1) * (layout.lineHeight + Game.lineGap) + len, buf, 0, drawLineOfs_y + 1, true);
												buf[drawLineOfs_y] = '-';
											} else {
												// A space just before the break is left out of the
												// drawn row.
												if (drawLineOfs_y > 0 && buf[drawLineOfs_y - 1] == 32) {
													--drawLineOfs_y;
												}
												layout.drawBytes(graphics[bufferIndex], drawLineOfs_x, (linesPerPage - lineno - 1) * (layout.lineHeight + Game.lineGap) + len, buf, 0, drawLineOfs_y, true);
											}
										}

										// The break space or line end itself is not carried.
										// Example: lineLength 20 with a space at breakPos 12
										// carries bytes 13 to 20, eight bytes including the one
										// just read.
										if (buf[breakPos] == 32 || buf[breakPos] == 13) {
											++breakPos;
										}

										lineLength = lineLength + 1 - breakPos;

										if (lineLength > 0) {
											System.arraycopy(buf, breakPos, buf, 0, lineLength);
										}

										++lineno;
										// The carried bytes are remeasured, and break state starts
										// over for the new line.
										lineWidth = layout.measureBytes(buf, lineLength);
										breakPos = 0;
										breakPos_old = 0;
										lastSpace = false;
									} else {
										if (newNdx && (buf[lineLength] == '.' || buf[lineLength] == ',' || buf[lineLength] == '-' || buf[lineLength] == '?')) {
											breakPos_old = breakPos;
											oldBreakMode = breakMode;
											breakPos = lineLength + 1;
											breakMode = 0;
										}

										++lineLength;
									}
								}
							}
						}
					} else {
						layout.drawString(graphics[bufferIndex], 0, len, "EOF");
					}
					if (!cancelled) {
						// If the text ran out before the page filled, the partial line is drawn
						// too; otherwise the reader is stepped back over the undrawn bytes so its
						// position marks the page boundary.
						if (lineno < linesPerPage && !lineBreak) {
							if (mode == MODE_LINE_FWD) {
								drawLineOfs_x = lineno;
							} else {
								drawLineOfs_x = linesPerPage - lineno - 1;
							}
							layout.drawBytes(graphics[bufferIndex], Game.indentLeft ? 1 : 0, drawLineOfs_x * (layout.lineHeight + Game.lineGap) + len, buf, 0, lineLength, newNdx ? false : true);
						} else {
							if (newNdx) {
								Game.reader.seek(Game.reader.getPosition() - lineLength);
							} else {
								Game.reader.seek(Game.reader.getPosition() + lineLength);
							}
						}

						// Draws a two-pixel dotted track at the right edge with a six-pixel solid
						// thumb at the read progress. Example: a 300-pixel track at 50% puts the
						// thumb at 50 * 295 / 100 = 147.
						if (Game.scrollbar) {
							javax.microedition.lcdui.Graphics g = graphics[bufferIndex];
							g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

							int scrollbarHeight = Game.screenHeight;
							int scrollbarOfs_y = 0;

							if (Game.statusPosition != 0) {
								scrollbarHeight -= Game.statusBarHeight;
							}

							if (Game.statusPosition == 1) {
								scrollbarOfs_y = Game.statusBarHeight;
							}

							g.setGrayScale(ReaderUtil.textColorDark());
							g.drawLine(Game.screenWidth - 1, scrollbarOfs_y, Game.screenWidth - 1, scrollbarHeight - 1 + scrollbarOfs_y);
							g.drawLine(Game.screenWidth - 2, 1 + scrollbarOfs_y, Game.screenWidth - 2, scrollbarHeight - 2 + scrollbarOfs_y);
							g.setGrayScale(ReaderUtil.textColorLight());
							g.setStrokeStyle(Graphics.DOTTED);
							g.drawLine(Game.screenWidth - 1, scrollbarOfs_y, Game.screenWidth - 1, scrollbarHeight - 1 + scrollbarOfs_y);
							g.drawLine(Game.screenWidth - 2, 1 + scrollbarOfs_y, Game.screenWidth - 2, scrollbarHeight - 2 + scrollbarOfs_y);

							lineno = progressPercent(requestedLine);
							drawLineOfs_x = scrollbarOfs_y + lineno * (scrollbarHeight - 5) / 100;
							g.setStrokeStyle(Graphics.SOLID);
							g.drawLine(Game.screenWidth - 1, drawLineOfs_x, Game.screenWidth - 1, drawLineOfs_x + 5);
							g.drawLine(Game.screenWidth - 2, drawLineOfs_x, Game.screenWidth - 2, drawLineOfs_x + 5);

							g.drawLine(Game.screenWidth - 2, 0 + scrollbarOfs_y, Game.screenWidth, 0 + scrollbarOfs_y);
							g.drawLine(Game.screenWidth - 2, scrollbarHeight - 1 + scrollbarOfs_y, Game.screenWidth, scrollbarHeight - 1 + scrollbarOfs_y);

							g.setGrayScale(ReaderUtil.textColorDark());

							// Dark end caps around the thumb are drawn only where they stay inside
							// the track.
							if (drawLineOfs_x >= 2) {
								g.drawLine(Game.screenWidth - 2, drawLineOfs_x - 1, Game.screenWidth, drawLineOfs_x - 1);
							}

							if (drawLineOfs_x + 5 <= scrollbarHeight - 2) {
								g.drawLine(Game.screenWidth - 2, drawLineOfs_x + 6, Game.screenWidth, drawLineOfs_x + 6);
							}
						}

						// Forward, the request is the page start and the reader position its end;
						// backward, the reverse. A cancelled page is marked -1 so it is never
						// reused.
						if (newNdx) {
							lineNumbers[bufferIndex] = requestedLine;
							offsets[bufferIndex] = Game.reader.getPosition();
						} else {
							offsets[bufferIndex] = requestedLine;
							lineNumbers[bufferIndex] = Game.reader.getPosition();
						}
					} else {
						lineNumbers[bufferIndex] = -1;
						offsets[bufferIndex] = -1;
					}

					// A backward page that reached the start of the file is redrawn forward from
					// 0, so the first page is laid out from the top.
					if (mode == 2 && lineNumbers[bufferIndex] == 0) {
						setMode(MODE_LINE_FWD);
						requestedLine = 0;
					} else {
						setMode(0);
					}
					break;
				case MODE_SEARCH:
					if (searchText != null) {
						// The query is uppercased, and each chunk is decoded with the layout's
						// primary charset and searched with indexOf.
						searchText = MIDlet1.textCodec.toUpperAscii(searchText);
						String tBuffer = "";
						boolean bFound = false;
						byte[] textBuffer = null;
						String sBuffer;
						int n = 0;
						int p;

						if (searchPosition < 0) {
							searchPosition = 0;
						}

						if (searchPosition > Game.reader.length - 1) {
							searchPosition = Game.reader.length - 1;
						}

						Game.reader.seek(searchPosition);
						ReaderUtil.collectGarbage();

						textBuffer = new byte[bufferSize];
						// The last overlap characters of the previous chunk are kept in front of
						// the next one, so a match across a chunk border is still found; filePos
						// moves back by the same amount, and filePos + p is taken as the match
						// offset.
						int overlap = searchText.length() - 1;
						int filePos = 0;

						while (!Game.reader.atEnd()) {
							if (cancelled) {
								break;
							}

							if (n == 0) {
								filePos = Game.reader.getPosition();
								n = Game.reader.readBytes(textBuffer, 0, bufferSize);
								tBuffer = MIDlet1.textCodec.decodeBytes(1, false, layout.primaryCharset, textBuffer, 0, n, false);
							} else {
								filePos = Game.reader.getPosition() - overlap;
								n = Game.reader.readBytes(textBuffer, 0, bufferSize);
								sBuffer = tBuffer.substring(tBuffer.length() - overlap, tBuffer.length());
								sBuffer += MIDlet1.textCodec.decodeBytes(1, false, layout.primaryCharset, textBuffer, 0, n, false);
								tBuffer = sBuffer;
							}

							p = tBuffer.indexOf(searchText);

							if (p >= 0) {
								bFound = true;
								searchPosition = filePos + p;
								break;
							} else {
								if (Game.reader.length > 0) {
									searchProgress = 70 * Game.reader.getPosition() / Game.reader.length;
								} else {
									searchProgress = 0;
								}
							}
						}

						// A searchPosition of -1 reports that nothing was found.
						if (!bFound) {
							searchPosition = -1;
						}
						searchText = null;
						setMode(0);
					}
					break;
				case MODE_RESET:
					Game.reader.seek(0);
					setMode(0);
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// The worker goes back to waiting, idle, so a failed page or search does not stop it.
			mode = 0;
			run();
		}
	}

	/**
	 * Waits for idle and sets stopped, then wakes the thread so its loop sees the flag, and joins
	 * it.
	 */
	public final void shutdown() {
		waitIdle();
		stopped = true;

		try {
			signal.signal();
			thread.join();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Finds a slot whose start equals lineno or whose end equals offset. An end match is ignored
	 * when start and end are equal, as in a slot marked -1. On a hit, bufferIndex moves to that
	 * slot.
	 */
	private boolean findBuffer(int lineno, int offset) {
		int i = 0;

		for (; i < bufferCount; ++i) {
			if (lineNumbers[i] == lineno || offsets[i] == offset && lineNumbers[i] != offsets[i]) {
				break;
			}
		}

		if (i < bufferCount) {
			bufferIndex = i;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Invalidates the slot before the one holding the page at lineno and returns it; with no such
	 * page, the slot before the current one is used.
	 */
	public final int evict(int lineno) {
		waitIdle();
		findBuffer(lineno, -2);
		--bufferIndex;
		if (bufferIndex < 0) {
			bufferIndex = bufferCount - 1;
		}
		lineNumbers[bufferIndex] = -1;
		offsets[bufferIndex] = -1;

		return bufferIndex;
	}

	public final boolean isIdle() {
		return mode == 0;
	}

	/**
	 * Old images are released before new ones are allocated at the current screen size; metrics
	 * are then recomputed and cached pages dropped.
	 */
	public final void rebuildBuffers() {
		waitIdle();

		for (int i = 0; i < bufferCount; ++i) {
			buffers[i] = null;
			graphics[i] = null;
		}

		for (int i = 0; i < bufferCount; ++i) {
			buffers[i] = javax.microedition.lcdui.Image.createImage(Game.screenWidth, Game.screenHeight);

			graphics[i] = buffers[i].getGraphics();
		}

		computeLinesPerPage();
		resetLineIndex();
	}
}
