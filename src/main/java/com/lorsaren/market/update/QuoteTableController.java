/*
 * Drives an on-screen quote table for the records held in quoteModel.optionTable. Row 0 of the
 * CellGrid holds column titles, and rows 1 onward each show one record; selectedRow and topRow are
 * table-row indexes, and optionTable.selectedIndex is kept at selectedRow - 1. The constructor
 * runs reload, which picks the column types, before buildTable, which sizes the grid from the
 * screen and the record count. refreshData then formats each record into its row and derives a
 * per-row value whose sign change marks the edge of a background band. For touch input,
 * onTouchDown starts a Timer that runs a DragTrackTask every 150 ms, and trackDrag scrolls the
 * grid by the movement since its previous call; onTouchUp either settles topRow after a drag and
 * starts a ScrollAnimTask on the same Timer, or handles a tap on the header or a data row.
 */
package com.lorsaren.market.update;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.garsanex.CellGrid;
import com.b.chart.ColumnDefs;
import com.b.chart.QuoteManager;
import com.common.AppConfig;
import com.garsanex.model.KLineData;
import com.garsanex.model.KeyRecord;
import com.garsanex.model.ProductRegistry;
import com.common.Codec;
import com.common.DateTimeValue;
import com.util.HitRect;
import com.common.TextStyle;
import com.util.TouchPoint;
import com.lorsaren.AppLayout;
import com.lorsaren.market.JMarketView;
import com.lorsaren.market.JViewQuote;

import java.util.Timer;

public final class QuoteTableController
{
	/**
	 * Moves the selection colour from row i to row j. Row i is repainted with the band or plain
	 * background by the same rule refreshData uses, and row j is then painted with the selected
	 * background. Callers pass the old selectedRow as i and the new one as j, after they have
	 * already stored j in selectedRow.
	 */
	private void moveHighlight(final int i, final int j)
	{
		int rowNum = table.cells.length;

		int keyRow = j;

		// A j past the last row index wraps to the header row, e.g. 10 rows and j = 12 gives
		// keyRow 0.
		if(keyRow > rowNum - 1)
		{
			keyRow = 0;
		}
		int rowBeforeMove = i;

		// -1 stands for no previous row, so the first data row is repainted instead.
		if(rowBeforeMove == -1)
		{
			rowBeforeMove = 1;
		}
		// Nothing is repainted only when both rows are the last row of the grid.
		if (rowBeforeMove < rowNum - 1 || keyRow < rowNum - 1)
		{
			int columnNum = table.cells[rowBeforeMove].length;

			int k;
			for (k = 0; k < columnNum; k++)
			{
				// With the band on, an upward band covers rows 1..highlightRow and a downward band
				// covers the rows after highlightRow; with the band off, the old row gets the
				// plain background that reset also uses.
				if (highlightEnabled)
				{
					if (highlightUp)
					{
						if (rowBeforeMove <= highlightRow && highlightRow != -1)
						{
							table.cells[rowBeforeMove][k].label.setBackground(-14155776);
						}
						else
						{
							table.cells[rowBeforeMove][k].label.setBackground(-16777216);
						}
					}
					else
					{
						if (rowBeforeMove > highlightRow || highlightRow == -1)
						{
							table.cells[rowBeforeMove][k].label.setBackground(-14155776);
						}
						else
						{
							table.cells[rowBeforeMove][k].label.setBackground(-16777216);
						}
					}
				}
				else
				{
					table.cells[rowBeforeMove][k].label.setBackground(-16777216);
				}

				// The new row is painted inside the same column loop, so the selected colour is
				// written after the old row's colour for each column.
				table.cells[keyRow][k].label.setBackground(-12500671);
			}
		}

		// The model index follows selectedRow rather than j, so it stays one less than the table
		// row.
		quoteModel.optionTable.selectedIndex = selectedRow - 1;
	}

	/**
	 * Marks rows 1..i with the band background and the rows after i with the plain one, lets the
	 * selected row override both, and then scrolls so that row i sits near the middle of the page.
	 * For example, i = 4 bands rows 1 to 4. An i of -1 means refreshData found no crossing, and
	 * the method returns without changing state.
	 */
	private void highlightRowUp(final int i)
	{
		if (i == -1)
		{
			return;
		}
		highlightRow = i;
		highlightEnabled = true;
		highlightUp = true;
		int rowNum = table.cells.length;

		if (i > rowNum)
		{
			return;
		}

		int columnNum = table.cells[i].length;

		// Row 0 is the header and keeps its own background.
		for (int k = 1; k < rowNum; k++)
		{
			// Despite its name, the inner index walks the columns of row k.
			for (int row = 0; row < columnNum; row++)
			{
				if (k <= i && highlightRow != -1)
				{
					table.cells[k][row].label.setBackground(-14155776);
				}
				else
				{
					table.cells[k][row].label.setBackground(-16777216);
				}

				// The selected colour is written last, so it wins over the band for that row.
				if (selectedRow == k)
				{
					table.cells[k][row].label.setBackground(-12500671);
				}
			}
		}

		scrollToRow(i);
	}

	/**
	 * Mirror of highlightRowUp: rows 1..i get the plain background, the rows after i get the band,
	 * and the selected row overrides both before the grid scrolls to i.
	 */
	private void highlightRowDown(final int i)
	{
		if (i == -1)
		{
			return;
		}
		highlightRow = i;
		highlightEnabled = true;
		highlightUp = false;
		int rowNum = table.cells.length;

		if(i > rowNum)
		{
			return;
		}
		int columnNum = table.cells[i].length;

		int k = 1;
	    int j;
		for (;k < rowNum; k++)
		{
			for (j = 0; j < columnNum; j++)
			{
				if (k <= i && highlightRow != -1)
				{
					table.cells[k][j].label.setBackground(-16777216);
				}
				else
				{
					table.cells[k][j].label.setBackground(-14155776);
				}

				if (selectedRow == k)
				{
					table.cells[k][j].label.setBackground(-12500671);
				}
			}
		}

		scrollToRow(i);
	}

    /**
     * Grid of label cells indexed [row][column]; row 0 is the header.
     */
    CellGrid table;
    /**
     * Latest touch point from onTouchMove, read by trackDrag on each tick.
     */
    float touchX, touchY;

    JViewQuote quoteView = null;
    QuoteManager quoteModel = null;

    /**
     * Pixel width of each column, filled by buildTable and passed to the grid; isCellHit sums it
     * to turn a screen x into a table x.
     */
    public int columnWidths[];
    private int columnCount;

    /**
     * Cleared while a post-drag scroll animation runs; every touch handler returns at once while
     * it is false.
     */
    boolean inputEnabled;
    boolean moved;
    /**
     * Set once a move exceeds 5 px on either axis; onTouchUp uses it to tell a drag from a tap.
     */
    private boolean dragging;
    boolean scrollLeft;
    /**
     * Table-row index of the selection; 1 is the first data row.
     */
    public int selectedRow;
    private ScrollAnimTask scrollAnimTask;
    /**
     * Row height in pixels; buildTable recomputes the starting value of 25.
     */
    public int rowHeight;
    public int pageSize; //一页行数
    /**
     * 0 means no direction chosen yet, 1 horizontal, 2 vertical; trackDrag sets it.
     */
    int scrollDirection;
    private TextStyle currentFont;
    float prevMoveX;
    float prevMoveY;
    /**
     * Grid scroll y captured on touch down; onTouchUp subtracts it from the scroll y at release to
     * get the drag distance.
     */
    private int downScrollOffset;
    float downX, downY;
    float moveX, moveY;
    int scrollOffset;
    int scrollTopRow;
    int scrollX;
    /**
     * Index of the first data row scrolled into view; a screen row n maps to table row n + topRow.
     */
    int topRow;
    /**
     * Grid row count including the header, i.e. record count + 1.
     */
    private int pageCount;
    /**
     * Data rows that fit on one page, which is pageSize minus the header row.
     */
    int visibleRowCount;

    private DragTrackTask dragTrackTask;
    /**
     * One Timer shared by the drag-tracking task and the scroll-animation task; only one of them
     * is scheduled at a time.
     */
    private Timer touchTracker;
    private Paint paint;


    /**
     * Column type code for each column position; it selects the formatting case in refreshData and
     * the header title in buildTable.
     */
    private byte columnTypes[];
    /**
     * Last row before the band edge found by refreshData, or -1 when there is no band.
     */
    private int highlightRow; 
    private String lastPriceText; //最近一次显示的最新价文本
    private String lastTexts[]; //每行上次显示的最新价文本
    /**
     * Per-row value from refreshData: for optionType 2 it is base minus strike, for optionType 1
     * strike minus base, floored at 0. Index 0 is the header and stays 0.
     */
    private float rowValues[];
    private boolean suppressHighlight;
    /**
     * True from reset until the first touch move; while it is true, refreshData applies the band
     * and scrolls to it.
     */
    private boolean needsLayout;
    private boolean highlightEnabled;
    private boolean highlightUp;

    /**
     * The view and model are stored before reload runs, because reload calls reset, which writes
     * quoteModel.optionTable.selectedIndex and posts a redraw on the view. quoteModel.optionTable
     * must therefore exist at this point.
     */
    public QuoteTableController(QuoteManager model, JViewQuote jview)
    {
    	columnCount = 0;
        inputEnabled = true;
        moved = false;
        dragging = false;
        scrollDirection = 0;
        scrollLeft = false;
        scrollX = 0;
        scrollOffset = 0;
        downScrollOffset = 0;
        rowHeight = 25;
        pageSize = 0;
        selectedRow = 1;
        scrollTopRow = 0;
        topRow = 0;
        visibleRowCount = 0;
        lastPriceText = null;
        suppressHighlight = false;
        needsLayout = true;
        highlightRow = -1;
        highlightEnabled = true;
        highlightUp = true;

        quoteModel = null;
        quoteView = null;
        quoteView = jview;
        quoteView.setFocusable(true);

        quoteModel = model;

        AppConfig cfg = AppConfig.getInstance();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface( Typeface.create(Typeface.DEFAULT, Typeface.NORMAL) );

        int size = 0;
        // fontSizeLevel 0, 1, 2 and 3 map to 16, 12, 14 and 20 units scaled by density; any other
        // level leaves size at 0.
        if(cfg.display.fontSizeLevel == 0)
        	size = (int)(16F * AppLayout.density);
        else if(cfg.display.fontSizeLevel == 1)
        	size = (int)(12F * AppLayout.density);
        else if(cfg.display.fontSizeLevel == 2)
        	size = (int)(14F * AppLayout.density);
        else if(cfg.display.fontSizeLevel == 3)
        	size = (int)(20F * AppLayout.density);

        currentFont = new TextStyle(paint.getTypeface(), size);
        TextStyle.apply(currentFont, paint);
        
        // reload has to come first, because buildTable sizes columnWidths and the header from
        // columnCount and columnTypes.
        reload();
        buildTable();

        topRow = 0;
        quoteView.postRedraw();
        quoteView.redrawCurrent();
    }

    /**
     * Maps column type 33 to 2 and type 32 to 1, and every other type to -1. buildTable marks
     * header cells clickable when the result is not -1, and isCellHit accepts only result 2.
     */
    private static int classifyType(int i)
    {
        int j = -1;
        switch(i)
        {
        case 33:
            j = 2;
            break;

        case 32:
            j = 1;
            break;
        }
        return j;
    }

    /**
     * Blanks the table, then takes the column types from the configuration, or the defaults when
     * none are configured. The grid itself is not rebuilt here; that waits for buildTable, or for
     * refreshData when the grid has too few rows.
     */
    public final void reload() {
    	reset();
    	if (AppConfig.getInstance().quoteColumns.types != null)
    		columnTypes = AppConfig.getInstance().quoteColumns.types;
    	else
    		columnTypes = ColumnDefs.defaultTypes();

    	columnCount = columnTypes.length;
    }

    /**
     * Selects the data row under screen y f. For example, rowHeight 40 and f = 130 give screen row
     * 3, and with topRow 5 that is table row 8. A tap on the row that is already selected opens
     * the float window instead.
     */
    public final void selectRowAt(float f)
    {	
        int i = (int)(f / rowHeight);
        int j = selectedRow;
        // Screen row 0 is the header, and rows past the visible page or past the grid's row count
        // are ignored.
        if(pageCount == 0 || i == 0 || i > visibleRowCount || i > pageCount)
            return;
        int k = i + topRow;
        if(k == j)
        {
            quoteView.showFloatWindow();
        } else
        {
            selectedRow = k;
            moveHighlight(j, selectedRow);
            quoteView.postRedraw();
            // A second redraw is queued 100 ms later through RedrawTask.
            quoteView.postDelayed(new RedrawTask(this), 100L);
        }
    }

    /**
     * Records where the touch started and restarts drag tracking.
     */
    public final void onTouchDown(float f, float f1)
    {
        if(! inputEnabled)
        {
            return;
        } else
        {
        	downX = f;
        	downY = f1;
            // The old Timer is cancelled first, so only one tracking task runs at a time.
            cancelTimer();
            touchTracker = new Timer();
            dragTrackTask = new DragTrackTask(this, (byte)0);
            touchTracker.schedule(dragTrackTask, 0L, 150L);
            // This snapshot of the scroll offset is what onTouchUp measures the drag distance
            // against.
            scrollOffset = table.getScrollY();
            downScrollOffset = scrollOffset;
            return;
        }
    }

    public final void draw(Canvas canvas, Paint paint1)
    {
    	// The header bar takes its state from the model before the grid is drawn at the header
    	// bar's offsets.
    	JMarketView.headerBar.setState(
    		quoteModel.optionTable.getHeaderState()
    	);
        table.draw(canvas, paint1, JMarketView.headerBar.offsetX, JMarketView.headerBar.offsetY);
    }

    /**
     * Returns the table to its initial state: no band, empty data rows, scrolled to the top, first
     * row selected. rowValues is dropped so refreshData allocates it again. needsLayout is set, so
     * the next refreshData reapplies the band and scrolls to it.
     */
    public final void reset()
    {
        resetHighlight();
        if(table != null)
        {
            int columnNum = table.getColumnCount();
            int rowNum = table.getRowCount();
            // Starts at 1 so the header titles survive.
            for(int row = 1; row < rowNum; row++)
            {
                for(int col = 0; col < columnNum; col++)
                {
                    table.cells[row][col].label.setText("");
                    table.cells[row][col].label.setBackground(-16777216);
                }

            }

            topRow = 0;
            table.setScrollY(0);
        }
        if(rowValues != null)
        {
            rowValues = null;
        }

        selectedRow = 1;
        quoteModel.optionTable.selectedIndex = selectedRow - 1;
        needsLayout = true;
        quoteView.postRedraw();
    }

    /**
     * Scrolls so that row i sits about half a page from the top. With pageSize 10 and 30 rows, i =
     * 12 gives topRow 7, while i = 27 leaves only 3 rows below, so topRow is pinned at 30 - 10 =
     * 20. For i below half a page, topRow keeps its current value.
     */
    private void scrollToRow(int i)
    {
        int j = table.cells.length;

        int k = pageSize / 2;
        if(i >= k)
        {
            if(j - i >= k)
                topRow = i - k;
            else
                topRow = j - pageSize;
        }

        // A table shorter than a page would give a negative pinned topRow, so it is clamped to 0.
        if(topRow < 0)
            topRow = 0;

        int l = topRow * rowHeight;

        table.setScrollY(l);
    }

    /**
     * Tells whether touch point (f, f1) lands on a header cell whose column type classifies as 2,
     * i.e. type 33. Column 0 is not checked, because onTouchUp tests it separately first.
     */
    private boolean isCellHit(float f, float f1)
    {
        boolean flag = false;
        int i = 0;
        // Adds the widths of the columns scrolled off to the left, turning the screen x into a
        // table x.
        for(int j = 0; j < table.getFirstColumn(); j++)
            i += columnWidths[j];

        int k = table.cells[0].length;
        for(int l = 1; l < k; l++) {
            if (table.cells[0][l].getBounds().containsPoint(i + f, f1) && classifyType(columnTypes[l]) == 2)
            {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Turns the band off and repaints every data row with the plain background; the selected
     * colour is not reapplied here.
     */
    private void resetHighlight()
    {
        highlightEnabled = false;
        highlightRow = -1;
        if(table != null)
        {
            int i = table.getRowCount();
            int j = table.getColumnCount();
            for(int k = 1; k < i; k++)
            {
                for(int l = 0; l < j; l++)
                    table.cells[k][l].label.setBackground(-16777216);

            }
        }
        quoteView.postRedraw();
    }

    /**
     * Stops the shared Timer and forgets the drag task. It locks on this, the same as
     * stopScrollTimer, so the two never interleave.
     */
    private void cancelTimer()
    {
        synchronized(this)
        {
            if(touchTracker != null)
            {
                touchTracker.cancel();
                touchTracker = null;
                dragTrackTask = null;
            }
        }
    }

    /**
     * Static helpers that take the controller as an argument and change its drag or input flags.
     */
    static void clearMoved(QuoteTableController controller)
    {
        controller.moved = false;
    }

    // 按拖动方向滚动表格，并把当前触点记为下一次的起点
    static void trackDrag(QuoteTableController controller)
    {
        // Each tick moves the latest touch point into moveX/moveY and compares it with the
        // previous point.
        controller.moveX = controller.touchX;
        controller.prevMoveX = controller.downX;
        controller.moveY = controller.touchY;
        controller.prevMoveY = controller.downY;
        if(controller.table == null) {
            return;
        }

        // Delta since the previous tick. Because the current point is stored back into downX/downY
        // at the end, each tick scrolls only by new movement.
        float f2 = controller.moveX - controller.prevMoveX;
        float f3 = controller.moveY - controller.prevMoveY;
        // The first tick's dominant axis fixes the direction (2 vertical, 1 horizontal) until
        // unlockScrollDirection clears it.
        if(controller.scrollDirection == 0)
            if(Math.abs(f3) > Math.abs(f2))
                controller.scrollDirection = 2;
            else
                controller.scrollDirection = 1;
        // Vertical scrolling follows any non-zero delta. The direction code depends on the sign,
        // and the amount is the negated delta, e.g. a finger moving from y 300 to 280 gives f3 =
        // -20 and scrolls by 20.
        if(controller.scrollDirection == 2)
        {
            if(f3 > 0.0F)
            {
                controller.table.scroll((byte)20, -f3);
            }
            if(f3 < 0.0F)
            {
                controller.table.scroll((byte)19, -f3);
            }
        }
        // Horizontal scrolling ignores moves of 5 px or less; scrollLeft records that the finger
        // moved left.
        if(controller.scrollDirection == 1 && Math.abs(f2) > 5.0F)
        {
            if(f2 > 0.0F)
            {
                controller.scrollLeft = false;
                controller.table.scroll((byte)21, -f2);
            }
            if(f2 < 0.0F)
            {
                controller.scrollLeft = true;
                controller.table.scroll((byte)22, -f2);
            }
        }
        controller.prevMoveX = controller.moveX;
        controller.downX = controller.moveX;
        controller.prevMoveY = controller.moveY;
        controller.downY = controller.moveY;
    }

    static void unlockScrollDirection(QuoteTableController controller)
    {
        controller.scrollDirection = 0;
    }

    static void enableInput(QuoteTableController controller)
    {
        controller.inputEnabled = true;
    }

    /**
     * The selected row's top in screen coordinates; in portrait the status bar height is added.
     */
    public final float getSelectedRowY()
    {
    	float rowY;
    	int orientation = quoteView.getResources().getConfiguration().orientation;
    	if(orientation == Configuration.ORIENTATION_PORTRAIT)
    		rowY = table.getRowTop(selectedRow) + AppLayout.statusBarHeight;
    	else
    		rowY = table.getRowTop(selectedRow);
        return rowY;
    }

    /**
     * Same as cancelTimer except that it forgets the animation task. Since both tasks share
     * touchTracker, either method stops whichever one is scheduled.
     */
    public final void stopScrollTimer()
    {
        synchronized(this)
        {
            if(touchTracker != null)
            {
                touchTracker.cancel();
                touchTracker = null;
                scrollAnimTask = null;
            }
        }
    }

    /**
     * Ends a touch. After a drag it turns the pixel distance into rows, updates topRow and starts
     * the scroll animation. Otherwise it treats the release as a tap on the header or on a data
     * row.
     */
    public final void onTouchUp(float f, float f1) {
		if (! inputEnabled) 
			return;
		cancelTimer();
		moved = false;
		// The grid's current scroll position becomes the reference for the next gesture.
		scrollX = table.getScrollX();
		scrollOffset = table.getScrollY();

		if (dragging)
		{
			int scrollDelta = scrollOffset - downScrollOffset; //移动了几像素
			// Integer division truncates toward zero, e.g. with rowHeight 40 a distance of 130
			// gives 3 rows and -90 gives -2.
			int rowsMoved = scrollDelta / rowHeight; //移动了几行
			int lastRow = table.getRowCount() - 1; // 数据行数

			if (visibleRowCount < lastRow) //可见行数 < 数据行数
			{
				if (scrollDelta > 0)
				{
					topRow += rowsMoved;
					// Clamped so the last page stays full, e.g. lastRow 50 and 22 visible rows cap
					// topRow at 28.
					if (topRow + visibleRowCount > lastRow)
						topRow = lastRow - visibleRowCount;
				} 
				else if (scrollDelta < 0)
				{
					// A backward drag moves one row further than the truncated count, so -90 px
					// with rowHeight 40 subtracts 3 rows.
					topRow = topRow + rowsMoved - 1;
					if (topRow < 0)
						topRow = 0;
				}
			} 
			else
			{
				// When every data row fits on the page, the table stays at the top.
				topRow = 0;
			}

			if (scrollDirection == 1 || scrollDirection == 2)
			{
				// Input stays off until enableInput runs, so taps during the animation are
				// dropped.
				inputEnabled = false;

				// Any running Timer is stopped before the animation gets a fresh one every 100 ms.
				stopScrollTimer();
				touchTracker = new Timer();
				scrollAnimTask = new ScrollAnimTask(this, (byte)0);
				touchTracker.schedule(scrollAnimTask, 0L, 100L);
			}
		}

		if (! dragging)
		{
			// Row 0 is the header; other rows are screen rows that are offset by topRow below.
			int clickedRow = (int)(f1 / rowHeight); // 点了第几行
			int pos = selectedRow; // 选中的第几行
			if (clickedRow == 0)
			{
				HitRect area = table.cells[0][0].getBounds();

		        area = new HitRect(area);
				// A tap inside header cell 0 resets the selection and band, then toggles the
				// model's expanded state.
				boolean ret = area.contains(new TouchPoint(f, f1));
				if (ret)
				{
					selectedRow = 1;
					quoteModel.optionTable.selectedIndex = selectedRow - 1;
					topRow = 0;
					resetHighlight();
					quoteModel.optionTable.toggleExpanded();
					return;
				}
				// A tap on a clickable type-33 header selects the first row and asks the model to
				// refresh; other header taps do nothing.
				boolean flag = isCellHit(f, f1);
				if (flag)
				{
					selectedRow = 1;
					quoteModel.optionTable.selectedIndex = selectedRow - 1;
					topRow = 0;
					quoteModel.optionTable.requestRefresh();
					return;
				} else
				{
					return;
				}
			} 
			else
			{
				// Converts the screen row to a table row, e.g. screen row 3 with topRow 5 is row
				// 8.
				int tableRow = clickedRow + topRow;

				int cnt = quoteModel.optionTable.getCount();

				// Rows past the record count are empty grid rows and are ignored.
				if (tableRow > cnt)
				{
					return;
				} else if (tableRow == 0)
				{
					return;
				} else
				{
					// A second tap on the selected row opens its detail and sends key code 23 to
					// the view; a tap on any other row only moves the selection.
					if (pos == tableRow)
					{
						quoteModel.optionTable.setOpenDetail(true);
						quoteModel.optionTable.selectedIndex = tableRow - 1;

						quoteView.dispatchKey(23);
					}
					else
					{
						selectedRow = tableRow;
						moveHighlight(pos, selectedRow);
						quoteView.postRedraw();
					}
				}
			}
		}
		// The header-tap returns skip this line, but they are reached only when dragging was
		// already false.
		dragging = false;
	}


    /**
     * Stores the point for trackDrag and promotes the gesture to a drag once either axis moves
     * more than 5 px.
     */
    public final void onTouchMove(float f, float f1) {
		if (!inputEnabled)
			return;
		touchX = f;
		touchY = f1;
		float f2 = touchX - downX;
		if (Math.abs(touchY - downY) > 5F || Math.abs(f2) > 5F) {
			moved = true;
			dragging = true;
		}
		// Any move, even one under the threshold, stops later refreshes from re-scrolling to the
		// band.
		needsLayout = false;
	}

    /**
     * Fills the table cells from the buffered quote records.
     */
    public final void refreshData() {

		// Rebuilds the grid when it has fewer rows than records + 1, and sizes lastTexts and
		// rowValues to records + 1, so index idx matches table row idx. base is the current
		// record's last price, or its previous close when the last price is 0. The per-row values
		// decide the band.
		int maxColumnNum = columnCount;
		KeyRecord kInfo = null;

		if (quoteModel.optionTable != null) {
			int cnt5 = quoteModel.optionTable.getCount();
			if (table.cells.length < cnt5 + 1) // 表格行数少于记录数时重建表格
				buildTable();
			if (lastTexts == null || (lastTexts != null && lastTexts.length != cnt5 + 1))
				lastTexts = new String[cnt5 + 1];
			if (rowValues == null
					|| (rowValues != null && rowValues.length != cnt5 + 1))
				rowValues = new float[cnt5 + 1];

			KLineData rData = new KLineData();
			StringBuilder sb = new StringBuilder();
			float base = 0F;

			KLineData curKLData = new KLineData();
			byte iDigit = 0;
			if (quoteModel.optionTable.getCurrent() != null) {
				curKLData.copyFrom(quoteModel.optionTable.getCurrent());
				iDigit = curKLData.info.decimals;
			}

			base = curKLData.lastPrice;
			if (base == 0.0F)
				base = curKLData.preClosePrice;

			for (int idx = 1; idx < cnt5 + 1; idx++) {
				KLineData kldata = quoteModel.optionTable.getRecord(idx - 1);
				if (kldata != null) {
					// A record beyond the grid ends the whole method, so the crossing scan and the
					// redraw below are skipped too.
					if (idx > table.getRowCount() - 1)
						return;

					rData.copyFrom(kldata);
					byte iDigits = rData.info.decimals;

					kInfo = ProductRegistry.getInstance().find(rData.info.key.market);
					// Records whose market has no registry entry are skipped and keep whatever
					// their row showed before.
					if (kInfo == null)
						continue;

					int v5 = QuoteManager.isIndexMarket(kInfo.type);
					int v6 = QuoteManager.isIndexMarket(kInfo.type);
					float refPrice;
					// The reference price is the previous close first when isIndexMarket returns
					// 1, otherwise the previous settle first; the other value is used when the
					// first is 0.
					if (v6 == 1) {
						refPrice = rData.preClosePrice;
						if (refPrice == 0.0F) {
							refPrice = rData.preSettle;
						}
					} else {
						refPrice = rData.preSettle;
						if (refPrice == 0.0F) {
							refPrice = rData.preClosePrice;
						}
					}
					short stock_hands_base = kInfo.handSize;

					// Example: base 3.0 and strike 2.8 give 0.2 for optionType 2 and -0.2, floored
					// to 0, for optionType 1. When base is 0 the row keeps its earlier value.
					if (base > 0.0F) {
						if (rData.optionType == 2) {
							rowValues[idx] = base - rData.strikePrice;
						} else if (rData.optionType == 1) {
							rowValues[idx] = rData.strikePrice - base;
						}
						if (rowValues[idx] < 0.0F) {
							rowValues[idx] = 0.0F;
						}
					}
					// then, refresh each field of the row
					for (int colIdx = 0; colIdx < maxColumnNum; colIdx++) {
						// Each cell's background is reset per column, using the same band rule as
						// moveHighlight, and the selected row is repainted after it.
						if (highlightEnabled) {
							if (highlightUp) {
								if (idx <= highlightRow) {
									table.cells[idx][colIdx].label.setBackground(-14155776);
								} else {
									table.cells[idx][colIdx].label.setBackground(-16777216);
								}
							} else if (idx > highlightRow) {
								table.cells[idx][colIdx].label.setBackground(-14155776);
							} else {
								table.cells[idx][colIdx].label.setBackground(-16777216);
							}
						} else {
							table.cells[idx][colIdx].label.setBackground(-16777216);
						}
						if (selectedRow != -1)
						{
							table.cells[selectedRow][colIdx].label.setBackground(-12500671);
						}

						sb.delete(0, sb.length());

						// Cases that end in continue set the cell text themselves. Cases that end
						// in break fall through to the shared setText after the switch. Unknown
						// types leave the cell untouched.
						switch (columnTypes[colIdx]) {
							case 0:
								sb.append(Codec.formatName(rData.info.name));
								table.cells[idx][colIdx].label.setText(sb.toString());
								table.cells[idx][colIdx].label.setAlign(1);
								continue;

							case 1:
								sb.append(Codec.formatPrice(rData.lastPrice, refPrice, iDigits));
								table.cells[idx][colIdx].label.setText(sb.toString());

								// The price cell flashes only when its text changed since the last
								// refresh of this row, and not on the row's first fill, when the
								// stored text is null.
								if (!sb.toString().equals(lastTexts[idx])
										&& lastTexts[idx] != null)
									table.cells[idx][colIdx].label.setFlash(true);

								// lastPriceText holds the last type-1 text produced. Types 29 and
								// 30 read it, so it belongs to this row only when the type-1
								// column comes earlier in columnTypes.
								lastPriceText = sb.toString();
								lastTexts[idx] = sb.toString();
								continue;

							case 2:
								// Change from the reference price; the sign character is chosen
								// from the difference, and a missing last or reference price shows
								// " -".
								float v4 = rData.lastPrice - refPrice;
								sb.append(Codec.formatNumber(v4, iDigits));
								if (v4 > 0.0F)
									sb.insert(0, '+');
								else if (v4 < 0.0F)
									sb.insert(0, '-');
								else
									sb.insert(0, ' ');

								if (refPrice == 0.0F || rData.lastPrice == 0f) {
									sb.delete(0, sb.length());
									sb.insert(0, " -");
								}
								table.cells[idx][colIdx].label.setText(sb.toString());
								continue;

							case 3:
								if (rData.bidLevels != 0) {
									if (rData.bids[0] != null)
										sb.append(Codec.formatPrice(rData.bids[0].price, refPrice, iDigits));
									else
										sb.append(" -");
								} else
									sb.append(" -");
								table.cells[idx][colIdx].label.setText(sb.toString());
								continue;

							case 4:
								if (rData.askLevels != 0) {
									if (rData.asks[0] != null)
										sb.append(Codec.formatPrice(rData.asks[0].price, refPrice, iDigits));
									else
										sb.append(" -");
								} else
									sb.append(" -");
								table.cells[idx][colIdx].label.setText(sb.toString());
								continue;

							case 5:
								if (rData.bidLevels != 0) {
									if (rData.bids[0] != null) {
										// When isIndexMarket returns 0, the volume is divided by
										// the market's hand size; otherwise the raw volume is
										// shown.
										if (v5 == 0)
											sb.append(Codec.formatVolume((int) rData.bids[0].volume
													/ stock_hands_base, 0, true, 1));
										else
											sb.append(String.valueOf(rData.bids[0].volume));
									} else {
										sb.append(" -");
										table.cells[idx][colIdx].label.setTextColor(-256); // 黄色
									}
								} else {
									sb.append(" -");
									table.cells[idx][colIdx].label.setTextColor(-256); // 黄色
								}
								table.cells[idx][colIdx].label.setText(sb.toString());
								continue;

							case 6:
								if (rData.askLevels != 0) {
									if (rData.asks[0] != null) {
										if (v5 == 0)
											sb.append(Codec.formatVolume((int) rData.asks[0].volume
													/ stock_hands_base, 0, true, 1));
										else
											sb.append(String.valueOf(rData.asks[0].volume));
									} else {
										sb.append(" -");
										table.cells[idx][colIdx].label.setTextColor(-256);
									}
								} else {
									sb.append(" -");
									table.cells[idx][colIdx].label.setTextColor(-256);
								}
								table.cells[idx][colIdx].label.setText(sb.toString());
								continue;

							case 7:
								if (v5 == 0)
									sb.append(Codec.formatVolume(rData.currentVolume, 0, true, stock_hands_base));
								else
									sb.append(String.valueOf(rData.currentVolume));
								table.cells[idx][colIdx].label.setText(sb.toString());
								continue;

							case 8:
								sb.append(String.valueOf(rData.openInterest));
								break;

							case 9:
								sb.append(Codec.formatPrice(rData.averagePrice, refPrice, iDigits));
								break;

							case 10:
								sb.append(Codec.formatPrice(rData.openPrice, refPrice, iDigits));
								break;

							case 11:
								sb.append(Codec.formatPrice(rData.highPrice, refPrice, iDigits));
								break;

							case 12:
								sb.append(Codec.formatPrice(rData.lowPrice, refPrice, iDigits));
								break;

							case 13:
								sb.append(Codec.formatPrice(rData.preClosePrice, rData.preClosePrice, iDigits));
								break;

							case 14:
								if (v5 == 0)
									sb.append(Codec.formatVolume((int) rData.volume / stock_hands_base, 0, true, 1));
								else
									sb.append(rData.volume);
								table.cells[idx][colIdx].label.setText(sb.toString());
								continue;

							// Percent change, e.g. last 10.5 against reference 10 gives 5.00 with
							// a '+' prefix.
							case 15:
								float v3 = rData.lastPrice - refPrice;
								sb.append(Codec.formatNumber(v3 / refPrice * 100F, 2));
								if (v3 > 0.0F)
									sb.insert(0, '+');
								else if (v3 < 0.0F)
									sb.insert(0, '-');
								else
									sb.insert(0, ' ');

								if (rData.lastPrice == 0.0F || refPrice == 0.0F) {
									sb.delete(0, sb.length());
									sb.insert(0, " -");
								}
								table.cells[idx][colIdx].label.setText(sb.toString());
								continue;

							case 16:
								sb.append(Codec.formatCode(rData.info.key.code));
								break;

							case 17:
								DateTimeValue dateTime = new DateTimeValue();
								dateTime.setTime(rData.time);
								sb.append(dateTime.formatTime());
								break;

							// Range as a percent of the reference, e.g. high 11, low 9 and
							// reference 10 give 20.00.
							case 18:
								table.cells[idx][colIdx].label.setTextColor(-7);
								sb.append(Codec.formatNumber(
										(rData.highPrice - rData.lowPrice)
												/ refPrice * 100F, 2));

								if (rData.highPrice == 0.0F || refPrice == 0.0F) {
									sb.delete(0, sb.length());
									sb.insert(0, " -");
								}
								table.cells[idx][colIdx].label.setText(sb.toString());
								continue;

							case 19:
								table.cells[idx][colIdx].label.setTextColor(-16588044);
								sb.append(' ');
								if (v5 == 0)
									sb.append(Codec.formatVolume(rData.turnover, iDigits, false, stock_hands_base));
								else {
									sb.delete(0, sb.length());
									sb.insert(0, " -");
								}

								table.cells[idx][colIdx].label.setText(sb.toString());
								continue;

							case 20:
								table.cells[idx][colIdx].label.setTextColor(-256);
								if (v5 == 0)
									sb.append(" -");
								else
									sb.append(String.valueOf(rData.openInterest - rData.preOpenInterest));
								table.cells[idx][colIdx].label.setText(sb.toString());
								continue;

							// Half of current volume plus or minus the open-interest change, e.g.
							// volume 100 and change 20 give 60 for type 21 and 40 for type 22.
							case 21:
								if (v5 == 0)
									sb.append(" -");
								else {
									sb.append(' ');
									sb.append(String.valueOf((rData.currentVolume + (rData.openInterest - rData.preOpenInterest)) / 2L));
								}
								table.cells[idx][colIdx].label.setTextColor(-256);
								break;

							case 22:
								if (v5 == 0)
									sb.append(" -");
								else {
									sb.append(' ');
									sb.append(String.valueOf((rData.currentVolume - (rData.openInterest - rData.preOpenInterest)) / 2L));
								}
								table.cells[idx][colIdx].label.setTextColor(-256);
								break;

							case 23:
								// Types 23 to 25 show " -" for non-index markets, and a computed
								// value of " 0" is also replaced by " -".
								long l1 = (rData.volume + rData.volumeDiff) / 2L;
								if (v5 == 0)
									sb.append(" -");
								else {
									sb.append(' ');
									sb.append(String.valueOf(l1));
								}
								if (sb.toString().equals(" 0")) {
									sb.delete(0, sb.length());
									sb.append(" -");
								}
								table.cells[idx][colIdx].label.setTextColor(-256);
								break;

							case 24:
								long l2 = (rData.volume - rData.volumeDiff) / 2L;
								if (v5 == 0)
									sb.append(" -");
								else {
									sb.append(' ');
									sb.append(String.valueOf(l2));
								}
								if (sb.toString().equals(" 0")) {
									sb.delete(0, sb.length());
									sb.append(" -");
								}
								table.cells[idx][colIdx].label.setTextColor(-256);
								break;

							case 25:
								if (v5 == 0)
									sb.append(" -");
								else {
									sb.append(' ');
									sb.append(String.valueOf(rData.volumeDiff));
								}
								if (sb.toString().equals(" 0")) {
									sb.delete(0, sb.length());
									sb.append(" -");
								}
								table.cells[idx][colIdx].label.setTextColor(-256);
								break;

							// The prefix compares the ratio with 1, and a result of "-0.00" is
							// shown as " -".
							case 26:
								if (rData.volumeRatio > 1.0F)
									sb.append("+");
								else if (rData.volumeRatio == 1.0F)
									sb.append(" ");
								else
									sb.append("-");
								sb.append(Codec.formatNumber(rData.volumeRatio, 2));
								if (sb.toString().equals("-0.00"))
								{
									sb.delete(0, sb.length());
									sb.append(" -");
								}
								table.cells[idx][colIdx].label.setText(sb.toString());
								continue;

							case 27:
								table.cells[idx][colIdx].label.setTextColor(-16711936);
								sb.append(' ');
								if (v5 == 0)
									sb.append(Codec.formatVolume(rData.innerVolume, 0, true, stock_hands_base));
								else
									sb.append((long) rData.innerVolume);
								table.cells[idx][colIdx].label.setText(sb.toString());
								continue;

							case 28:
								table.cells[idx][colIdx].label.setTextColor(-65536);
								sb.append(' ');
								if (v5 == 0)
									sb.append(Codec.formatVolume(rData.outerVolume, 0, true, stock_hands_base));
								else
									sb.append((long) rData.outerVolume);
								table.cells[idx][colIdx].label.setText(sb.toString());
								continue;

							// Sums every bid level and every ask level in hands, then shows (bid -
							// ask) / (bid + ask) * 100, e.g. 300 bid and 100 ask hands give 50.00
							// with '+'; equal sums show " 0.00".
							case 29:
								long j8 = 0L;
								long l8 = 0L;
								int i9;
								if (rData.bidLevels != 0) {
									for (i9 = 0; i9 < rData.bidLevels; i9++)
										if (rData.bids[i9] != null)
											j8 += rData.bids[i9].volume;

									j8 /= (long) stock_hands_base;
								}
								if (rData.askLevels != 0) {
									for (i9 = 0; i9 < rData.askLevels; i9++)
										if (rData.asks[i9] != null)
											l8 += rData.asks[i9].volume;

									l8 /= (long) stock_hands_base;
								}
								if (" -".equals(lastPriceText) && (j8 == 0L) && (l8 == 0L))
									sb.append(" -");
								else {
									double diff = j8 - l8;
									double total = j8 + l8;
									if (total != 0.0)
										sb.append(Codec.formatNumber((float) (diff / total) * 100F, 2));
									else
										sb.append(" -");
								}

								if (" -".equals(lastPriceText) && (j8 == 0L) && (l8 == 0L)) {
									sb.delete(0, sb.length());
									sb.insert(0, " -");
								} else {
									int k8 = (int) (j8 - l8);
									if (k8 > 0)
										sb.insert(0, '+');
									else if (k8 < 0)
										sb.insert(0, '-');
									else {
										sb.delete(0, sb.length());
										sb.insert(0, " 0.00");
									}
								}
								table.cells[idx][colIdx].label.setText(sb.toString());
								continue;

							// Same sums as type 29, shown as the absolute difference with a sign
							// prefix, e.g. 300 and 100 give +200, and equal sums give " 0".
							case 30:
								long k = 0L;
								long l = 0L;
								int j9;
								if (rData.bidLevels != 0) {
									for (j9 = 0; j9 < rData.bidLevels; j9++)
										if (rData.bids[j9] != null)
											k += rData.bids[j9].volume;

									k /= (long) stock_hands_base;
								}
								if (rData.askLevels != 0) {
									long askSum = 0L;
									for (j9 = 0; j9 < rData.askLevels; j9++)
										if (rData.asks[j9] != null)
											askSum += rData.asks[j9].volume;

									l = askSum / stock_hands_base;
								}
								if (" -".equals(lastPriceText) && (k == 0L) && (l == 0L))
									sb.append(" -");
								else
									sb.append(Integer.toString(Math.abs((int) (k - l))));

								if (" -".equals(lastPriceText) && (k == 0L) && (l == 0L)) {
									sb.delete(0, sb.length());
									sb.insert(0, " -");
								} else {
									int i1 = (int) (k - l);
									if (i1 > 0)
										sb.insert(0, '+');
									else if (i1 < 0)
										sb.insert(0, '-');
									else {
										sb.delete(0, sb.length());
										sb.insert(0, " 0");
									}
								}
								break;

							case 31:
								sb.append(" " + Codec.formatNumber(rData.preSettle, iDigits));
								break;

							// The strike is formatted with the decimals of the current record
							// (iDigit), not those of this row.
							case 32:
								sb.append(Codec.formatPrice(rData.strikePrice, rData.strikePrice, iDigit));
								table.cells[idx][colIdx].label.setText(sb.toString());
								table.cells[idx][colIdx].label.setTextColor(-16711681);
								table.cells[idx][colIdx].label.setAlign(1);
								continue;

							case 33:
								if (rData.optionType == 2) {
									sb.append("购");
									table.cells[idx][colIdx].label.setTextColor(-65536);
								} else if (rData.optionType == 1) {
									sb.append("沽");
									table.cells[idx][colIdx].label.setTextColor(-16711936);
								}
								table.cells[idx][colIdx].label.setText(sb.toString());
								continue;

							// Last price, or previous close when it is 0, minus the row's value;
							// e.g. 0.35 - 0.2 gives 0.15. Values of 0 or less, and a zero base,
							// show " -".
							case 34:
								float v7 = rData.lastPrice - rowValues[idx];
								if (rData.lastPrice == 0.0F)
									v7 = rData.preClosePrice - rowValues[idx];

								if (base == 0.0F)
									sb.append(" -");
								else if (v7 > 0.0F)
									sb.append(Codec.formatNumber(v7, iDigits));
								else
									sb.append(" -");
								table.cells[idx][colIdx].label.setText(sb.toString());
								table.cells[idx][colIdx].label.setTextColor(-7);
								continue;

							// With no base price the row's value is also zeroed here, which
							// affects the crossing scan below.
							case 35:
								if (base == 0.0F) {
									sb.append(" -");
									rowValues[idx] = 0.0F;
								} else {
									sb.append(rowValues[idx] > 0.0F ? Codec.formatNumber(
											rowValues[idx], iDigits) : " -");
								}
								table.cells[idx][colIdx].label.setText(sb.toString());
								table.cells[idx][colIdx].label.setTextColor(-7);
								continue;

							// Base divided by price times contract unit, e.g. base 3.0, price 0.1
							// and unit 10 give 3.00.
							case 36:
								float v8 = rData.lastPrice;
								if (v8 == 0.0F)
									v8 = rData.preClosePrice;

								if (base == 0.0F || v8 == 0.0F
										|| rData.contractUnit == 0.0F)
									sb.append(" -");
								else
									sb.append(Codec.formatNumber(
											base / (v8 * rData.contractUnit), 2));

								table.cells[idx][colIdx].label.setText(sb.toString());
								table.cells[idx][colIdx].label.setTextColor(-7);
								continue;

							case 37:
								float v10 = 0.0F;
								float v9 = rData.lastPrice;
								if (v9 == 0.0F)
									v9 = rData.preClosePrice;

								if (base == 0.0F || rData.contractUnit == 0.0F)
									sb.append(" -");
								else {
									// For optionType 2, (strike + price / unit) / base - 1; e.g.
									// strike 2.8, price 3, unit 10 and base 3.0 give 3.33 after
									// scaling. Other option types leave v10 at 0.
									if (rData.optionType == 2)
										v10 = (rData.strikePrice + v9
												/ rData.contractUnit)
												/ base - 1.0F;
									else if (rData.optionType == 1)
										v10 = 1.0F - (rData.strikePrice - v9
												/ rData.contractUnit) / base;

									v10 *= 100F;
									sb.append(Codec.formatNumber(v10, 2));
								}
								table.cells[idx][colIdx].label.setText(sb.toString());
								table.cells[idx][colIdx].label.setTextColor(-7);
								continue;

							case 38:
								sb.append(" " + rData.underlying);
								break;

							case 39:
								sb.append(" " + rData.expiryDate);
								break;

							case 40:
								sb.append(" " + rData.remainingDays);
								break;

							case 41:
								if (rData.exerciseStyle == 1)
									sb.append(" 美式期权");
								else if (rData.exerciseStyle == 2)
									sb.append(" 欧式期权");
								table.cells[idx][colIdx].label.setText(sb.toString());
								continue;

							case 42:
								sb.append(" " + rData.contractUnit);
								break;

							// First-level bid and ask volumes joined as "bid/ask", with " -" for a
							// missing level.
							case 43:
								if (rData.bidLevels != 0) {
									if (rData.bids[0] != null)
										sb.append(String.valueOf(rData.bids[0].volume));
									else
										sb.append(" -");
								} else
									sb.append(" -");
								sb.append("/");
								if (rData.askLevels != 0) {
									if (rData.asks[0] != null)
										sb.append(String.valueOf(rData.asks[0].volume));
									else
										sb.append(" -");
								} else
									sb.append(" -");
								table.cells[idx][colIdx].label.setTextColor(-256);
								break;

							// First-level bid and ask prices joined with "/"; a zero price shows "
							// -".
							case 44:
								if (rData.bidLevels != 0) {
									if (rData.bids[0] != null) {
										if (rData.bids[0].price == 0.0F)
											sb.append(" -");
										else
											sb.append(Codec.formatNumber(
													rData.bids[0].price, iDigits));
									} else
										sb.append(" -");
								} else
									sb.append(" -");
								sb.append("/");
								if (rData.askLevels != 0) {
									if (rData.asks[0] != null) {
										if (rData.asks[0].price == 0.0F)
											sb.append(" -");
										else
											sb.append(Codec.formatNumber(
													rData.asks[0].price, iDigits));
									} else
										sb.append(" -");
								} else
									sb.append(" -");
								table.cells[idx][colIdx].label.setTextColor(-7);
								break;

							case 45:
								sb.append(Codec.formatPrice(rData.upperLimit, refPrice, iDigits));
								break;

							case 46:
								sb.append(Codec.formatPrice(rData.lowerLimit, refPrice, iDigits));
								break;

							case 47:
								sb.append(Codec.formatPrice(rData.settlePrice, refPrice, iDigits));
								break;

							case 48:
								sb.append(String.valueOf(rData.preOpenInterest));
								break;

							// Like type 19, except that markets where isIndexMarket returns
							// non-zero show turnover with 0 decimals and unit 1 instead of " -".
							case 49:
								table.cells[idx][colIdx].label.setTextColor(-16588044);
								sb.append(' ');
								if (v5 == 0)
									sb.append(Codec.formatVolume(rData.turnover, iDigits, false, stock_hands_base));
								else {
									sb.delete(0, sb.length());
									sb.insert(0, Codec.formatVolume(rData.turnover, 0, false, 1));
								}
								table.cells[idx][colIdx].label.setText(sb.toString());
								continue;

							default:
								continue;
							}
							table.cells[idx][colIdx].label.setText(sb.toString());
						}
					}
				}

			// Finds where rowValues changes sign between adjacent rows, and the last change found
			// wins. Values [0, 0.5, 0.2, 0] give an upward band ending at row 2. A positive row 1
			// after the zero header gives a downward band with highlightRow 0. With no change
			// found, highlightRow keeps its previous value.
			for (int iRow = 1; iRow < cnt5 + 1; iRow++) {
				if (rowValues[iRow] <= 0.0F && rowValues[iRow - 1] > 0.0F) {
					highlightRow = iRow - 1;
					highlightUp = true;
				} else if (rowValues[iRow] > 0.0F
						&& rowValues[iRow - 1] <= 0.0F) {
					highlightUp = false;
					highlightRow = iRow - 1;
				}
			}

			// The band is reapplied and scrolled to only until the user moves a finger, which
			// clears needsLayout.
			if (!suppressHighlight && needsLayout) {
				if (highlightUp)
					highlightRowUp(highlightRow);
				else
					highlightRowDown(highlightRow);
			}

			quoteView.postRedraw();

		}
	}

    /**
     * Column width is a quarter of the smaller screen side, e.g. 1080 x 1920 gives 270 and 4
     * visible columns; with fewer columns than that, they share the full width, so 3 columns get
     * 360 each. Rows are then sized to divide the table height evenly, and the grid gets one row
     * per record plus the header.
     */
    public final void buildTable()
    {
        columnWidths = new int[columnCount];
        AppLayout.measureText("上海期货货");
        int cellWidth = AppLayout.screenHeight / 4;
        int widthLimit = AppLayout.screenWidth / 4;
        int colsLen = columnCount;
        if (widthLimit <= cellWidth)
            cellWidth = widthLimit;

        // 一屏能显示的列数
        int visibleColumns = AppLayout.screenWidth / cellWidth;
        if (colsLen < visibleColumns)
        {
            cellWidth = AppLayout.screenWidth / colsLen;
            visibleColumns = colsLen;
        }
        for (int col = 1; col < colsLen; col++)
            columnWidths[col] = cellWidth;
        columnWidths[0] = cellWidth;

        int tableHeight = AppLayout.screenHeight - AppLayout.titleBarHeight - AppLayout.tabBarHeight
                - AppLayout.statusBarHeight + 10;
        // Example: height 1500 and fontHeight 40 give a trial height of 64 and pageSize 23, then
        // rowHeight 1500 / 23 = 65 and pageSize 1500 / 65 = 23.
        pageSize = tableHeight / (int)(AppLayout.fontHeight * 1.6);
        rowHeight = tableHeight / pageSize;
        pageSize = tableHeight / rowHeight;
        // One row of each page goes to the header.
        visibleRowCount = pageSize - 1;

        if (quoteModel.optionTable != null)
        {
            pageCount = quoteModel.optionTable.getCount() + 1;
            if (pageCount == 0)
                pageCount = 1;

            table = new CellGrid(pageCount, columnCount, columnWidths, rowHeight, columnWidths[0], rowHeight,
                    AppLayout.screenWidth, tableHeight, AppLayout.screenWidth, tableHeight, 0,
                    AppLayout.fontHeight, visibleColumns);
            table.autoSize = false;

            // 表头
            for (int col = 0; col < columnCount; col++)
            {
                table.cells[0][col].label.setTextColor(-16711681);
                // Titles are looked up by column type, so reordering columnTypes reorders the
                // header.
                table.cells[0][col].label.setText(ColumnDefs.titles[columnTypes[col]]);
                if (classifyType(columnTypes[col]) != -1)
                    table.cells[0][col].label.markClickable();
            }

            // Header cell 0 is the expand toggle that onTouchUp checks first; its state mirrors
            // the model's.
            table.cells[0][0].label.setExpandable(true);
            boolean expanded = quoteModel.optionTable.isExpanded();
            table.cells[0][0].label.setExpanded(expanded);
            table.cells[0][0].label.setAlign(1);

            // A selection that would fall outside the first page goes back to the first data row,
            // at the top.
            if (selectedRow >= pageSize)
            {
                selectedRow = 1;
                topRow = 0;
            }
        }
    }
}
