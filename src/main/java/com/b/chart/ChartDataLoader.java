/*
 * Loads the tick-by-tick trades of the current quote from server replies and lays them out in a
 * CellGrid table. A full reply (command 151) reads a TickHeader and fixed-size tick records,
 * resolves the trading schedule through refreshSchedule, keeps only ticks inside the session's day
 * window, picks the base price and rebuilds the grid. An incremental reply (command 251) goes to
 * appendRecords, which is refused until a full load has set loaded. fillGrid draws the page chosen
 * by pages. refresh empties the table once the clock enters a session that the last tick predates.
 */
package com.b.chart;

import android.graphics.Paint;

import com.common.Codec;
import com.common.DateTimeValue;
import com.common.TextStyle;
import com.logging.ErrorLog;
import com.garsanex.CellGrid;
import com.garsanex.indicator.TimeRules;
import com.garsanex.model.CalcResult;
import com.garsanex.model.ColumnSet;
import com.garsanex.model.Header;
import com.garsanex.model.KLineData;
import com.garsanex.model.KeyRecord;
import com.garsanex.model.ProductRegistry;
import com.garsanex.model.Protocol;
import com.garsanex.model.RequestHeader;
import com.garsanex.model.Settings;
import com.garsanex.chart.model.TickHeader;
import com.garsanex.chart.model.TickPacket;
import com.garsanex.chart.model.TickRecord;
import com.lorsaren.AppLayout;
import com.lorsaren.MessageBox;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ChartDataLoader {
	/**
	 * Static, so it is shared by every loader; replies set it to the time of the latest tick
	 * handled, and refresh compares it with the session start.
	 */
	public static int lastTime = 0;
	private QuoteManager host;
	/**
	 * Ticks with the newest last: appendRecords adds at the end or shifts left, and fillGrid reads
	 * backwards from the end; null when nothing was kept.
	 */
	private TickRecord[] records;
	public KeyRecord keyRecord;
	/**
	 * Row 0 holds the column titles; rows 1 to visibleRows hold ticks.
	 */
	private CellGrid grid;
	private int[] columnWidths;

	// 当前K线数据源
	private KLineData dataset;
	// 价格格式化所用的参考价
	private float basePrice;
	// 表格样式。
	// 为1表示大表格：时间 | 价格 | 现手 | 仓差 | 性质
	// 为0表示小表格：时间 | 价格 | 现手
	private int layoutMode;
	// 当前品种的小数点位数
	int decimals;

	// 当前数据集大小
	private int recordCount;
	// 是否已经加载历史数据。
	public boolean loaded;
	/**
	 * Pages of ticks the next request (151) asks for; more than 1 while older ticks are shown.
	 * Each full load sets it to the pages its reply filled, so it never runs past the session's
	 * first tick. While an older page holds more ticks than the live window, live ticks are left
	 * out; going back to the newest page asks for them again.
	 */
	public int pages = 1;

	// 交易时段收盘时间编码
	public int lastCheck;
	// 品种对应的交易时间
	public CalcResult range;
	// 交易时段收盘时间编码
	public int checksum;

	/**
	 * layoutMode starts at 1, the five-column table, until a keyRecord type chooses otherwise.
	 */
	public ChartDataLoader(QuoteManager host) {
		this.host = null;
		this.records = null;
		this.dataset = null;
		this.basePrice = 0.0F;
		this.layoutMode = 1;
		this.decimals = 0;
		this.recordCount = 0;
		this.loaded = false;
		this.lastCheck = 0;
		this.range = null;
		this.checksum = 0;
		this.host = host;
	}

	/**
	 * Only the tick array is dropped; grid and recordCount stay, and fillGrid(null) returns false
	 * without touching the grid.
	 */
	public final void clearRecords() {
		this.records = null;
	}

	/**
	 * The dataset is allocated on first use and then refilled through copyFrom on each later call.
	 */
	public final void addDataset(KLineData data) {
		if (this.dataset == null) {
			this.dataset = new KLineData();
		}

		this.dataset.copyFrom(data);
	}

	/**
	 * Does nothing for null data. It builds a fresh KeyRecord from the registry entry for the
	 * market, so applying a rule changes that copy. It resolves the session at
	 * Settings.currentTime into range, packs its close time into checksum and replaces keyRecord.
	 */
	public final void refreshSchedule(KLineData data, short marketCode) {
		if (data != null) {
			KeyRecord registered = ProductRegistry.getInstance()
					.find(data.info.key.market);
			KeyRecord record = new KeyRecord();
			record.copyFrom(registered);
			// A negative marketCode skips the check; otherwise a mismatch leaves range, checksum
			// and keyRecord as they were.
			if (marketCode < 0 || marketCode == record.marketId) {
				short mode = data.type;
				int ruleId = data.ruleId;
				this.range = TimeRules.findSchedule(Settings.currentTime, record, mode);
				// In session mode 1, the schedule is resolved twice: the weekday from the first
				// lookup picks the rule, and the lookup is repeated with that rule applied.
				if (mode == 1) {
					int weekday = this.range.weekday;
					ColumnSet rules = this.host
							.findRule(ruleId);
					// With no rule set for ruleId, the first lookup stands.
					if (rules != null) {
						record.applyRule(rules.select(weekday));
						this.range = TimeRules.findSchedule(Settings.currentTime,
								record, mode);
					}
				}

				DateTimeValue time = new DateTimeValue();
				TimeRules.fromEpochSeconds(this.range.closeTime, time);
				this.checksum = time.toPackedInt();
				this.keyRecord = null;
				this.keyRecord = new KeyRecord();
				this.keyRecord.copyFrom(record);
			}

		}
	}

	/**
	 * Returns false only for a 251 reply that comes before any full load; every other path returns
	 * true, including a caught exception. The stream is closed in every case. It locks this, as
	 * reset does.
	 */
	public final boolean readPacket(DataInputStream stream, Header header) {
		try {
			synchronized (this) {
				if (header.request.command == 151) {
					if (this.dataset == null) {
						this.dataset = new KLineData();
					}

					this.dataset
							.copyFrom(this.host.currentQuote);
					TimeRules.pow10(this.dataset.info.decimals);
					if (this.keyRecord != null) {
						// Types 0 and 20 get the five-column table and any other type gets three.
						// This reads the keyRecord from an earlier schedule lookup, because
						// refreshSchedule below replaces it; with no keyRecord, the previous
						// layout and decimals stay.
						switch (this.keyRecord.type) {
						case 0:
						case 20:
							this.layoutMode = 1;
							break;
						default:
							this.layoutMode = 0;
						}

						this.decimals = this.keyRecord.decimals;
					}

					TickHeader tickHeader = new TickHeader();
					tickHeader.read(stream);
					// The body after the 15-byte header and the TickHeader is split into 19-byte
					// records; for example, with codeLength 6 and length 15 + 21 + 190, count is
					// 190 / 19 = 10.
					int count = (header.length - 15
							- (short) (Protocol.codeLength + 2 + 13)) / 19;
					if (this.dataset != null) {
						this.refreshSchedule(
								this.dataset,
								this.dataset.info.key.market);
					}

					// When range is null, closeTime is packed without being set.
					DateTimeValue closeTime = new DateTimeValue();
					if (this.range != null) {
						TimeRules.fromEpochSeconds(
								this.range.closeTime, closeTime);
					}

					this.lastCheck = closeTime.toPackedInt();
					// With no records, the previous array stays, but recordCount 0 makes fillGrid
					// leave the rebuilt grid without data rows.
					if (count > 0) {
						this.records = new TickRecord[count];

						for (int index = 0; index < count; ++index) {
							this.records[index] = new TickRecord();
							this.records[index].read(stream);
						}

						// A first guess that is kept only if no tick falls inside the day window.
						lastTime = this.records[0].time;
						TickRecord[] all = this.records;
						Vector inRange = new Vector();
						TickRecord[] filtered;
						if (all != null) {
							int total = all.length;
							DateTimeValue tickTime = new DateTimeValue();
							// A tick is kept only when its epoch seconds lie within dayStart to
							// dayEnd inclusive; each kept tick goes into a new TickRecord through
							// copyFrom.
							long start = this.range.dayStart;
							long end = this.range.dayEnd;

							for (int index = 0; index < total; ++index) {
								tickTime.setTime(all[index].time);
								long seconds = TimeRules.toEpochSeconds(tickTime);
								if (seconds >= start
										&& seconds <= end) {
									TickRecord copy = new TickRecord();
									copy.copyFrom(all[index]);
									inRange.add(copy);
								}
							}

							// An empty result becomes null, so records is null and recordCount 0.
							int size = inRange.size();
							if (size > 0) {
								filtered = new TickRecord[size];
							} else {
								filtered = null;
							}

							for (int index = 0; index < size; ++index) {
								filtered[index] = new TickRecord();
								filtered[index]
										.copyFrom((TickRecord) inRange
												.elementAt(index));
							}
						} else {
							filtered = null;
						}

						this.records = filtered;
						int kept;
						if (this.records == null) {
							kept = 0;
						} else {
							kept = this.records.length;
						}

						if (kept > 0) {
							lastTime = this.records[kept - 1].time;
						}

						this.recordCount = kept;
						// Limits pages to those the kept ticks fill; for example, with pageSize 20
						// and 45 ticks, (44 / 20) + 1 = 3, and with 0 ticks, -1 / 20 truncates to
						// 0, which gives 1.
						this.pages = Math.max(1, Math.min(this.pages, (kept - 1) / AppLayout.pageSize + 1));
						// The five-column table formats prices against the previous settlement,
						// falling back to the previous close; the three-column table does the
						// reverse.
						if (this.layoutMode == 1) {
							this.basePrice = tickHeader.prevSettle;
							if (this.basePrice == 0.0F) {
								this.basePrice = tickHeader.prevClose;
							}
						} else {
							this.basePrice = tickHeader.prevClose;
							if (this.basePrice == 0.0F) {
								this.basePrice = tickHeader.prevSettle;
							}
						}
					} else {
						this.recordCount = 0;
						MessageBox
								.show("当前没有数据！");
					}

					// The grid is rebuilt from scratch so its column count follows the layoutMode
					// just chosen.
					this.clearGrid();
					this.initGrid();
					this.fillGrid(this.records);
					this.loaded = true;
					// Message 87 goes out on each path that handles a reply, failures included; 6
					// follows each change to the grid rows.
					MessageBox.send(87);
					MessageBox.send(6);
				} else if (header.request.command == 251) {
					if (!this.loaded) {
						return false;
					}

					MessageBox.send(87);
					this.appendRecords(stream, header);
				}
			}
		} catch (Exception ex) {
			// Any failure is logged and still reported as handled.
			MessageBox.send(87);
			ex.printStackTrace();
			ErrorLog.write(1, "trycatch错误处理,异常处理逻辑", ex);
			return true;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex) {
					ErrorLog.write(1, "trycatch错误处理,异常处理逻辑",
							ex);
				}
			}
		}

		return true;
	}

	/**
	 * Each packet is a key plus a 19-byte tick. Returns false only when no whole packet fits. Only
	 * ticks whose key matches the dataset are stored, each followed by a grid redraw.
	 */
	private boolean appendRecords(DataInputStream stream, Header header) {
		boolean result = true;
		byte precision = this.dataset.info.decimals;
		TickPacket packet = new TickPacket();
		int length = header.length;
		RequestHeader request = header.request;

		// For example, with codeLength 6 each packet takes 27 bytes, so a length of 15 + 54 gives
		// 2.
		int count = (length - 15) / (Protocol.codeLength + 2 + 19);
		if (count <= 0) {
			result = false;
		} else {
			for (int n = 0; n < count; ++n) {
				TimeRules.pow10(precision);
				// Both parts are read before the key check so the stream stays aligned when a
				// packet belongs to another key.
				packet.key.read(stream);
				packet.tick.read(stream);
				int size;
				if (this.records != null) {
					size = this.records.length;
				} else {
					size = 0;
				}

				if (this.dataset.info.key.matches(packet.key)) {
					lastTime = packet.tick.time;
					// A full window of maxTicks + 1 shifts left, dropping the oldest tick, and
					// overwrites the last slot. A smaller array grows by one. A larger array, left
					// by a full load, stores nothing, though lastTime and recordCount still
					// advance.
					if (size == AppLayout.maxTicks + 1) {
						for (int index = 0; index < size - 1; ++index) {
							this.records[index].copyFrom(this.records[index + 1]);
						}

						this.records[size - 1].copyFrom(packet.tick);
					} else if (size < AppLayout.maxTicks + 1) {
						TickRecord[] added = new TickRecord[1];
						added[0] = new TickRecord();
						added[0].copyFrom(packet.tick);
						TickRecord[] grown;
						if (this.records != null) {
							int oldLength = this.records.length;
							grown = new TickRecord[oldLength + 1];
							System.arraycopy(this.records, 0, grown, 0, oldLength);
						} else {
							grown = new TickRecord[1];
						}

						System.arraycopy(added, 0, grown,
								grown.length - 1, 1);
						this.records = grown;
					}

					// Capped to the live window size.
					++this.recordCount;
					if (this.recordCount > AppLayout.maxTicks + 1) {
						this.recordCount = AppLayout.maxTicks + 1;
					}

					this.fillGrid(this.records);
					MessageBox.send(6);
				}
			}
		}

		return result;
	}

	/**
	 * Nulls each cell reference row by row, skipping null rows, then drops the grid; a null grid
	 * is left alone.
	 */
	private void clearGrid() {
		if (this.grid != null) {
			int rowCount;
			int row;
			if (this.grid.cells != null) {
				rowCount = this.grid.cells.length;

				for (row = 0; row < rowCount; ++row) {
					if (this.grid.cells[row] != null) {
						int columnCount = this.grid.cells[row].length;

						for (int column = 0; column < columnCount; ++column) {
							this.grid.cells[row][column] = null;
						}
					}
				}
			}

			this.grid = null;
		}

	}

	/**
	 * Column widths split the screen evenly. Row height shares the space below the title bar among
	 * the data rows plus the header; for example, (800 - 80) / 18 = 40 with 17 visible rows.
	 * Always returns true.
	 */
	private boolean initGrid() {
		// 时间 | 价格 | 现手 | 仓差 | 性质
		String[] titles;
		if (this.layoutMode == 1) {
			titles = new String[] { "时间", "价格", "现手", "仓差", "性质" };
			// 列宽等分
			int width = AppLayout.screenWidth / 5;
			this.columnWidths = new int[] { width, width, width, width, width };
		} else {
			titles = new String[] { "时间", "价格", "现手" };
			// 列宽等分
			int width = AppLayout.screenWidth / 3;
			this.columnWidths = new int[] { width, width, width };
		}

		int rowHeight;
		int columnCount = titles.length;
		int rowCount = AppLayout.visibleRows + 1;
		rowHeight = (AppLayout.screenHeight - AppLayout.titleBarHeight) / rowCount;
		this.grid = new CellGrid(AppLayout.visibleRows + 1, columnCount,
				this.columnWidths, rowHeight, this.columnWidths[0],
				rowHeight, AppLayout.screenWidth, AppLayout.screenHeight - AppLayout.titleBarHeight,
				AppLayout.screenWidth, AppLayout.screenHeight, 0,
				AppLayout.fontSize, titles.length);
		this.grid.enabled = false;

		for (int column = 0; column < columnCount; ++column) {
			this.grid.cells[0][column].label.setText(titles[column]);
			this.grid.cells[0][column].label.setTextColor(-16711681);// 青色
		}

		new TextStyle(null,
				AppLayout.fontSize);
		this.grid.cells[0][0].label.setAlign(CellGrid.ALIGN_LEFT);
		return true;
	}

	/**
	 * Returns false for null ticks, or when recordCount is 0; returns true for an empty array,
	 * after creating the grid if needed. Non-empty input needs dataset set, for its decimals. Rows
	 * left over when fewer ticks than rows are drawn keep their earlier text.
	 */
	public final boolean fillGrid(TickRecord[] ticks) {
		// 时间 | 价格 | 现手 | 仓差 | 性质
		boolean result;
		// 当前行是否高亮
		boolean flag = false;

		if (ticks == null) {
			result = false;
		} else {
			if (this.grid == null) {
				this.initGrid();
			}

			if (ticks.length <= 0) {
				result = true;
			} else {
				int count = ticks.length;
				DateTimeValue time = new DateTimeValue();

				byte precision = this.dataset.info.decimals;
				if (this.recordCount > 0) {
					int colNum;

					// 列数3/5,5=full,3 面板缩小
					colNum = 3;
					if (this.layoutMode == 1) {
						colNum = 5;
					}

					int cellColor = 0, colFont = 0;
					int total = ticks.length;
					int rows = AppLayout.visibleRows;
					new TextStyle(null, AppLayout.fontSize);
					// 上一行的时间
					String dateStr = "";

					// Walks from the newest tick of the page backwards, filling rows 1 to
					// visibleRows; a page back from the newest shows the oldest rows held.
					for (int first = Math.max(0, total - rows * this.pages), row = 0, index = Math.min(count - 1, first + rows - 1); index >= first; --index) {
						if (index < 0) {
							continue;
						}

						TickRecord tick = new TickRecord(); // 取一条分时记录
						tick.copyFrom(ticks[index]);
						++row; // 转到下一行
						// prevInterest is the older neighbour's open interest; at index 0 it is
						// the tick's own, so the change there is zero.
						long prevInterest = 0L;

						int size = ticks.length;
						if (size > index && size > 0) {
							if (index == 0) {
								prevInterest = ticks[0].openInterest; // 设置前第一个的持仓的默认值
							} else {
								prevInterest = ticks[index - 1].openInterest; // 取上一行的持仓
							}
						}

						for (int i = 0; i < colNum; ++i) {
							String text;
							switch (i) {
							case 0: // 第一列
								time.setTime(tick.time);
								text = " "
										+ Codec.twoDigits(
												time.hour)
										+ ":"
										+ Codec.twoDigits(time.minute);
								this.grid.cells[row][i].label.setAlign(CellGrid.ALIGN_LEFT);
								this.grid.cells[row][i].label.setText(text);
								// 与上一行的分钟不同时高亮
								if (!dateStr.equals(text)
										&& row != 1) {
									cellColor = -8618884;
									flag = true;
									colFont = 1;
								} else {
									flag = false;
									colFont = 0;
									cellColor = -16777216;
								}
								dateStr = text;
								this.grid.cells[row][i].label
										.setBackgroundColor(cellColor);
								this.grid.cells[row][i].label
										.setStyle(colFont == 1 ? Paint.Style.FILL_AND_STROKE
												: Paint.Style.FILL);
								this.grid.cells[row][i].label
										.setBold(colFont == 1);
								break;
							case 1:
								text = Codec.formatPrice(tick.price, this.basePrice,
										precision);
								this.grid.cells[row][i].label
										.setText(text);
								if (flag) {
									cellColor = -8618884;
									flag = true;
									colFont = 1;
								} else {
									flag = false;
									colFont = 0;
									cellColor = -16777216;
								}
								this.grid.cells[row][i].label
										.setBackgroundColor(cellColor);
								this.grid.cells[row][i].label
										.setStyle(colFont == 1 ? Paint.Style.FILL_AND_STROKE
												: Paint.Style.FILL);
								this.grid.cells[row][i].label
										.setBold(colFont == 1);
								break;
							case 2:
								// 现手，按方向加正负号
								text = tick.direction == 2 ? "+" : tick.direction == 1 ? "-"
										: " ";
								String volumeText = Codec.formatVolume(tick.volume, 0, true,
										this.decimals);
								if (volumeText.equals("0")) {
									volumeText = "-";
								}
								text = text + volumeText;
								this.grid.cells[row][i].label
										.setText(text);
								if (flag) {
									cellColor = -8618884;
									flag = true;
									colFont = 1;
								} else {
									flag = false;
									colFont = 0;
									cellColor = -16777216;
								}
								this.grid.cells[row][i].label
										.setBackgroundColor(cellColor);
								this.grid.cells[row][i].label
										.setStyle(colFont == 1 ? Paint.Style.FILL_AND_STROKE
												: Paint.Style.FILL);
								this.grid.cells[row][i].label
										.setBold(colFont == 1);
								break;
							case 3:
								text = " ";
								// 仓差值
								if (index == 0) {
									text = text + String.valueOf(prevInterest);
								} else {
									text = text
											+ String.valueOf(tick.openInterest
													- prevInterest);
								}
								if (tick.openInterest == 0L) {
									text = " 0";
								}
								this.grid.cells[row][i].label
										.setTextColor(-256);
								this.grid.cells[row][i].label
										.setText(text);
								if (flag) {
									cellColor = -8618884;
									flag = true;
									colFont = 1;
								} else {
									flag = false;
									colFont = 0;
									cellColor = -16777216;
								}
								this.grid.cells[row][i].label
										.setBackgroundColor(cellColor);
								this.grid.cells[row][i].label
										.setStyle(colFont == 1 ? Paint.Style.FILL_AND_STROKE
												: Paint.Style.FILL);
								this.grid.cells[row][i].label
										.setBold(colFont == 1);
								break;
							case 4:
								// 性质：由现手与仓差判断
								long tradeVolume = tick.volume;
								long change = tick.openInterest - prevInterest;
								byte direction = tick.direction;

								String nature;
								if (change == 0L) {
									if (direction == 1) {
										nature = "空换";
									} else if (direction == 2) {
										nature = "多换";
									} else {
										nature = "-";
									}
								} else if (tradeVolume == change) {
									nature = "双开";
								} else if (tradeVolume == -change) {
									nature = "双平";
								} else if (change < tradeVolume) {
									if (change > 0L) {
										if (direction == 1) {
											nature = "空开";
										} else if (direction == 2) {
											nature = "多开";
										} else {
											nature = "-";
										}
									} else if (change < 0L) {
										if (direction == 1) {
											nature = "多平";
										} else if (direction == 2) {
											nature = "空平";
										} else {
											nature = "-";
										}
									} else {
										nature = "-";
									}
								} else {
									nature = "-";
								}

								switch (direction) {
								case 1:
									text = "-";
									break;
								case 2:
									text = "+";
									break;
								default:
									text = " ";
								}

								text = text + nature;

								this.grid.cells[row][i].label
										.setText(text);
								if (flag) {
									cellColor = -8618884;
									flag = true;
									colFont = 1;
								} else {
									flag = false;
									colFont = 0;
									cellColor = -16777216;
								}
								this.grid.cells[row][i].label
										.setBackgroundColor(cellColor);
								this.grid.cells[row][i].label
										.setStyle(colFont == 1 ? Paint.Style.FILL_AND_STROKE
												: Paint.Style.FILL);
								this.grid.cells[row][i].label
										.setBold(colFont == 1);
								break;
							}
						}
					}
					result = true;
				} else {
					result = false;
				}
			}
		}

		return result;
	}

	/** Under the lock of readPacket: a reply read meanwhile never meets the grid half rebuilt. */
	public final synchronized void reset() {
		this.clearGrid();
		this.grid = null;
		this.initGrid();
		this.fillGrid(this.records);
	}

	public final CellGrid getGrid() {
		return this.grid;
	}

	public final TickRecord[] getRecords() {
		return this.records;
	}

	/**
	 * Does nothing until both dataset and grid exist. It re-resolves the schedule and updates
	 * lastCheck on every call. For example, with a session of 09:00 to 15:00, a clock of 09:05 and
	 * a last tick from before 09:00, the records and grid are cleared for the new session.
	 */
	public final void refresh() {
		if (this.dataset != null && this.grid != null) {
			DateTimeValue lastTickTime = new DateTimeValue();
			lastTickTime.setTime(lastTime);
			long lastSeconds = TimeRules.toEpochSeconds(lastTickTime);
			short marketCode = this.dataset.info.key.market;
			this.refreshSchedule(this.dataset, marketCode);
			long start = this.range.dayStart;
			long close = this.range.closeTime;
			DateTimeValue now = new DateTimeValue();
			now.setTime(Settings.currentTime);
			long nowSeconds = TimeRules.toEpochSeconds(now);
			boolean newSession;
			if (start <= nowSeconds && nowSeconds < close && lastSeconds < start) {
				newSession = true;
			} else {
				newSession = false;
			}

			DateTimeValue closeTime = new DateTimeValue();
			TimeRules.fromEpochSeconds(this.range.closeTime, closeTime);
			this.lastCheck = closeTime.toPackedInt();
			if (newSession) {
				this.clearGrid();
				this.records = null;
				this.initGrid();
				MessageBox.send(6);
			}

		}
	}
}
