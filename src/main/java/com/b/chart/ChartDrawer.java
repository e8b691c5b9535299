/*
 * Draws price and indicator series onto an Android Canvas inside config.chartRect. Each public
 * draw method walks indices from start to end and takes the x pixel from config.xPositions at the
 * index relative to its starting point. It scales values linearly so that min sits at the
 * rectangle's bottom and max at its top, and pulls results one pixel inside the edges. Candle,
 * tick and volume methods read DataSet bars and color rising bars red, falling bars cyan and flat
 * ones near-white. Series methods take double arrays in which Integer.MAX_VALUE marks a gap. The
 * caller's Paint is recolored and left in whatever color was last set.
 */
package com.b.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;

import com.garsanex.model.ChartConfig;
import com.garsanex.model.DataSet;
import com.util.HitRect;

public final class ChartDrawer {
	
	/**
	 * Enables anti-aliasing and bitmap filtering; drawLineSegments and drawStepLine install it on
	 * the canvas, and it stays installed after they return.
	 */
	static PaintFlagsDrawFilter drawFilter  =
		new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	
	
	/**
	 * Maps a value linearly to a y pixel. Example: bottom 200, height 100, min 10, max 20, x 15
	 * gives 200 - 100*5/10 = 150. A result on or past an edge is moved one pixel inside. A zero
	 * range puts every value at bottom - 1, which also avoids dividing by zero.
	 */
	private static float toPixelY(ChartConfig config,float x,float min,float max){
		float ny;
		if(max == min){
			ny = config.chartRect.bottom - 1;
		}
		else
		{
			ny = config.chartRect.bottom - config.chartRect.height() * (x - min)/(max - min);
			if(ny <= config.chartRect.top){				
				ny = config.chartRect.top +1;
			}
			else if(ny >= config.chartRect.bottom){
				ny = config.chartRect.bottom - 1;
			}
		}
		return ny;
	}
	
	/**
	 * Same mapping and clamping as toPixelY, but the differences are taken as longs; drawBoxes
	 * uses it for volumes.
	 */
	private static float toPixelYLong(ChartConfig config,long x,long min,long max){
		float ny;
		if(max == min){
			ny = config.chartRect.bottom - 1;
		}
		else
		{
			ny = config.chartRect.bottom - config.chartRect.height() * (x - min)/(max - min);
			if(ny <= config.chartRect.top){				
				ny = config.chartRect.top +1;
			}
			else if(ny >= config.chartRect.bottom){
				ny = config.chartRect.bottom - 1;
			}
		}
		return ny;
	}
	
	/**
	 * For ascending points, returns the i with points[i-1] <= x < points[i]. Example {0, 10, 20,
	 * 30}: x=5 gives -1 because it is below the first nonzero value 10, x=15 gives 2, and x=35
	 * gives 3. A null array gives -1.
	 */
	public static int findSegmentIndex(float x,float[] points){
		int i;
		float stdval = 0;
		int arrlen = 0;
		if(points != null){
			arrlen = points.length;
		}
		else
		{
			return -1;
		}		
		
		// Leading zeros are passed over: stdval becomes the first nonzero value among all but the
		// last element, and stays 0 if there is none.
		for(i = 1;i < arrlen;++i){
			if(points[i - 1] != 0){
				stdval = points[i - 1];
				break;
			}
		}
		
		for(i = 1;i < arrlen;++i){	
			if(x < stdval){
				return -1;
			}
			if(points[i - 1] <= x){
				if(x < points[i]){
					return i;
				}
			}			
		}
		
		// Values at or beyond the last point fall in the final segment.
		if(x >= points[arrlen - 1]){
			return arrlen - 1;
		}
		
		return -1;		
	}
	
	/**
	 * Draws candlesticks for bars[start, end) over the range dataset.minPrice to dataset.maxPrice.
	 * Drawing stops once xPositions runs out, and indices at or past dataset.size draw nothing. An
	 * empty or negative start does nothing.
	 */
	public static void drawCandles(Canvas canvas, Paint mPaint,int start,int end,DataSet dataset,
			float left,float upparts,float downparts,ChartConfig config){
		int i;
		if(start >= end || start < 0){
			return;
		}
		
		float min = (float)dataset.minPrice;
		float max = (float)dataset.maxPrice;
		HitRect rc = new HitRect(0,0,0,0);
		mPaint.setColor(Color.RED);
		for(i = start;i < end;++i){
			if(i - start >= config.xPositions.length){
				break;
			}
			// When left is over 1, the body spans upparts to the left and downparts to the right
			// of the center. Otherwise it is a body of width left centered on x.
			if(left > 1){
				rc.left = config.xPositions[i - start] - upparts;
				rc.right = config.xPositions[i - start] + downparts;
			}else{
				rc.left = config.xPositions[i - start] - left/2;
				rc.right = rc.left + left;
			}
			if(i < dataset.size){
				float hpos = toPixelY(config,(float)dataset.bars[i].high,min, max);
				// The extra pixel stretches the wick down so that it covers the low's own pixel.
				float lpos = toPixelY(config,(float)dataset.bars[i].low,min, max) + 1;				
				rc.top = toPixelY(config,(float)dataset.bars[i].open,min, max);
				rc.bottom = toPixelY(config,(float)dataset.bars[i].close,min, max);	
				rc.normalize();
				// When open and close land on the same pixel the body would have no height, so it
				// is widened one pixel upward to stay visible.
				if(rc.bottom == rc.top){
					rc.bottom -= 1;
				}
				int color;
				if(dataset.bars[i].open < dataset.bars[i].close){// 阳线
					color = Color.RED;
				}
				else if(dataset.bars[i].open == dataset.bars[i].close){//平线
					color = 0xfffffff9;
				}
				else{//阴线
					color = Color.CYAN;
				}
				
				mPaint.setColor(color);
				// The wick is drawn first so that the body covers it.
				canvas.drawLine(config.xPositions[i - start],hpos,config.xPositions[i - start], lpos, mPaint);	
				// Bodies two pixels wide or less are drawn as a single open-to-close line.
				if((rc.right - rc.left) <= 2){					
					mPaint.setColor(color);
					canvas.drawLine(config.xPositions[i - start],rc.top,config.xPositions[i - start], rc.bottom, mPaint);
				}else{				
					// Rising bodies are hollow: filled black, then outlined red. The style is set
					// back to FILL afterward so that later bodies are solid.
					if(color == Color.RED){ // 阳线
						mPaint.setColor(Color.BLACK);
						canvas.drawRect(rc.left, rc.top, rc.right, rc.bottom, mPaint);
						mPaint.setColor(Color.RED);
						mPaint.setStyle(Style.STROKE);
						canvas.drawRect(rc.left, rc.top, rc.right, rc.bottom, mPaint);
						mPaint.setStyle(Style.FILL);
											
					}else{
						mPaint.setColor(color);
						canvas.drawRect(rc.left, rc.top, rc.right, rc.bottom, mPaint);
					}
				}				
			}
		}		
	}
	
	/**
	 * Uses the same iteration, widths and colors as drawCandles, but scales with the caller's max
	 * and min. Each bar is a high-low line with an open tick on the left and a close tick on the
	 * right.
	 */
	public static void drawOhlcTicks(Canvas canvas, Paint mPaint,ChartConfig config,
			int start,int end,double max,double min,float left,float upparts,float downparts,DataSet dataset){
		int i;
		if(start >= end || start < 0){
			return;
		}
		
		float min1 = (float)min;
		float max1 = (float)max;
		HitRect rc = new HitRect(0,0,0,0);	
		mPaint.setColor(Color.RED);
		for(i = start;i < end;++i){
			if(i - start >= config.xPositions.length){
				break;
			}	
			
			if(left > 1){
				rc.left = config.xPositions[i - start] - upparts;
				rc.right = config.xPositions[i - start] + downparts;
			}else{
				rc.left = config.xPositions[i - start] - left/2;
				rc.right = rc.left + left;
			}
			if(i < dataset.size){				
				
				float hpos = toPixelY(config,(float)dataset.bars[i].high,min1, max1);
				float lpos = toPixelY(config,(float)dataset.bars[i].low,min1, max1) + 1;
				float openpos = toPixelY(config,(float)dataset.bars[i].open,min1, max1);
				rc.top = openpos;
				float closepos = toPixelY(config,(float)dataset.bars[i].close,min1, max1);
				rc.bottom = closepos;
				rc.normalize();
				if(rc.bottom == rc.top){
					rc.bottom -= 1;
				}
				int color;
				if(dataset.bars[i].open < dataset.bars[i].close){// 阳线
					color = Color.RED;
				}
				else if(dataset.bars[i].open == dataset.bars[i].close){//平线
					color = 0xfffffff9;
				}
				else{//阴线
					color = Color.CYAN;
				}
				
				mPaint.setColor(color);
				// When there is no room for ticks, only the high-low line is drawn.
				if((rc.right - rc.left) <= 2){					
					mPaint.setColor(color);
					canvas.drawLine(config.xPositions[i - start],hpos,config.xPositions[i - start], lpos, mPaint);
				}else{
					float center = config.xPositions[i - start];
					canvas.drawLine(rc.left, openpos, center, openpos, mPaint);
					canvas.drawLine(center, closepos, rc.right, closepos, mPaint);	
					canvas.drawLine(config.xPositions[i - start],hpos,config.xPositions[i - start], lpos, mPaint);
				}				
			}
		}		
	}

	
	/**
	 * For each index it draws a vertical line from the zero level to the value. Positive values
	 * are red and negative ones cyan. A zero value keeps the previous color, which starts as the
	 * color argument. Nothing is drawn when max equals min.
	 */
	public static void drawLineSegments(Canvas canvas, Paint mPaint,ChartConfig config,int color,
			 double[] data,double max,double min,int start,int end){			
		int i;
		 double lastPos = -1;
		 double startIndex,endIndex;
		 startIndex = start;
		 endIndex = end;
		if(max - min != 0){
			 double zeropos;
			 int scl = 1;				 
			 // Above a range of 10,000,000, both the value offset and the range are divided by
			 // 1000; their ratio, and so the pixel, stays the same.
			 if (max - min > 10000000) {
				  scl = 1000;
			}
			mPaint.setColor(color);
			for(i = (int)startIndex;i < endIndex;++i){
				if(i > (data.length - 1)){
					 break;
				 }
				// A gap draws nothing for this index.
				if(data[i] == Integer.MAX_VALUE){
					lastPos = -1;
					continue;
				}
				 double toppos = config.chartRect.bottom - config.chartRect.height() * ((data[i] - min)/scl)/
					((max - min)/scl);
				 if(max < 0){						 
					 zeropos = config.chartRect.bottom - (config.chartRect.height() * ((0 - min)/scl)/(Math.abs(max - min)/scl));
				 }
				 else
				 {
					 zeropos = config.chartRect.bottom - (config.chartRect.height() * ((0 - min)/scl)/((max - min)/scl));
				 }
				 // With all-positive data the zero level falls below the rectangle and is clamped.
				 // Example: min 5, max 15, height 100, bottom 200 gives 200 + 50 = 250, which
				 // becomes 199, so the bars rise from the bottom edge.
				 if(zeropos <= config.chartRect.top){
					 zeropos = config.chartRect.top + 1;
				 }
				 if (zeropos >= config.chartRect.bottom){
					 zeropos = config.chartRect.bottom - 1;
				 }
				 if(toppos <= config.chartRect.top){
					 toppos = config.chartRect.top + 1;
				 }
				 if (toppos >= config.chartRect.bottom){/* 上限 */
					 toppos = config.chartRect.bottom - 1;
				 }
				 
				 if(i > startIndex && data[i - 1] != Integer.MAX_VALUE){
					 if(lastPos < 0){
						 lastPos = config.chartRect.bottom - (config.chartRect.height() * ((data[i - 1] - min)/scl)/((max - min)/scl));
						 if(lastPos <= config.chartRect.top){
							 lastPos = config.chartRect.top + 1;
						 }
						 if(lastPos >= config.chartRect.bottom){
							 lastPos = config.chartRect.bottom;
						 }			
					 }
				 }
				 
				 if(data[i] > 0){
					 mPaint.setColor(Color.RED);
				 }
				 else if(data[i] < 0)
				 {
					 mPaint.setColor(Color.CYAN);
				 }
				 canvas.setDrawFilter(drawFilter);
				 canvas.drawLine(config.xPositions[i - start], (float)zeropos,config.xPositions[i - start], (float)toppos,mPaint);    
				 lastPos = toppos;
			}		
		}
	}

	
	/**
	 * Draws a dot at each value that is not a gap, from max(start, 0) up to end. The x pixel is
	 * taken relative to that first index. Any exception is printed and ends the drawing.
	 */
	public static void drawDots(Canvas canvas,Paint mPaint,ChartConfig config,int color,
			 double[] data,double max,double min,int start,int end,float height){
		int i,j;
		try {
			HitRect rc = new HitRect(config.chartRect);
			float fixed = 1;
			if(max - min != 0){
				mPaint.setColor(color);
				if(start < 0)
					j = 0;
				else{
					j = start;
				}
				
				// Above a height of 6 the radius becomes 2.5, and the rectangle shrinks by 1.25 at
				// top and bottom so that dots stay inside.
				if(height > 6){
					fixed = 2.5f;
					/* half indent */
					rc.top += fixed/2;
					rc.bottom -= fixed/2;
				}
			
				for(i = j;i < end;++i){
					int curPos = i;
					if(curPos >= 0){
						if(curPos >= data.length)
							break;
						if(data[curPos] == Integer.MAX_VALUE){
							continue;
						}
						// Example: rectangle height 100, min 0, max 50, value 25 gives hpos 50, so
						// the dot sits 50 pixels above the bottom.
						double hpos = rc.height() * Math.abs(data[curPos] - min)/Math.abs(max - min);
						double toppos = rc.bottom - hpos;
						if(toppos <= rc.top){
							toppos = rc.top + 1;
						}
						if(toppos >= rc.bottom + 1){
							continue;
						}
						
						if(data[curPos] != Integer.MAX_VALUE){
							canvas.drawCircle(config.xPositions[i - j], (float)toppos, fixed, mPaint);
						}
					}		
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Joins consecutive values with line segments. The data index is i - offset, so the first
	 * offset indices draw nothing. lpos carries the previous point's pixel from one iteration to
	 * the next and is reset to -1 at each gap.
	 */
	public static void drawStepLine(Canvas canvas,Paint mPaint,ChartConfig config,int color,
			double[] data,double max,double min,int start,int end,int offset,int count){
		int i,j;
		try {
			HitRect rc = new HitRect(config.chartRect);
			double lpos = -1;
			if(max != min){
				double hpos,toppos;
				mPaint.setColor(color);	
				if(start<0) 
					j=0;
				else
					j=start;
				
				for(i = j;i < end;++i){
					int curPos = i - offset;
					if(curPos >= 0){
						if(curPos >= data.length){
							break;
						}
						if(data[curPos] == Integer.MAX_VALUE){
							lpos = -1;
							continue;
						}
						hpos = rc.height() * Math.abs(data[curPos] - min)/Math.abs(max - min);
						toppos = rc.bottom - hpos;
						if(toppos <= rc.top){
							toppos = rc.top + 1;
						}
						if(toppos >= rc.bottom + 1){
							continue; /* value is invisible */
						}
						
						// A segment is drawn only after the first index and only when the previous
						// value is not a gap. When no previous pixel is held, it is rebuilt from
						// data[curPos - 1] with the same scaling, divided by count and clamped.
						if(i > j && curPos > 0 && data[curPos - 1] != Integer.MAX_VALUE){
							if(lpos < 0){	
								lpos = rc.bottom - ((rc.height() * (data[curPos - 1] - min)/(max - min))/count);
								if(lpos <= rc.top){
									lpos = rc.top + 1;
								}
								if(lpos >= rc.bottom){
									lpos = rc.bottom - 1;
								}
							}
							canvas.setDrawFilter(drawFilter);
							// This bounds the current x index; i - j - 1 is never negative here
							// because i > j.
							if(i - j < config.xPositions.length)
								canvas.drawLine(config.xPositions[i - j - 1], (float)lpos,config.xPositions[i - j], (float)toppos,mPaint);
						}
						lpos = toppos;
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws a polyline in near-white through indices 0 to count - 1, confined to the upper half of
	 * chartRect. A zero range is widened by adding 1 to max. Only ArithmeticException is caught.
	 */
	public static void drawVerticalBars(Canvas canvas,Paint mPaint,ChartConfig config,          
	        double[] data,double max,double min,int count){
		int i;
		try {
			HitRect rc = new HitRect(config.chartRect);
			double hpos;
			double lpos = -1;
			// Moves the bottom to the vertical middle, for example top 0, bottom 200 gives bottom
			// 100. The height is truncated to an int before it is halved.
			rc.bottom = ((int)(rc.bottom - rc.top) >> 1) + rc.top;
			if(max == min){
				max += 1;
			}
			mPaint.setColor(0xfffffff9);
			for(i = 0;i < count; ++i){
				int curPos = i;
				if(curPos >= 0){
					if(curPos >= data.length){
						break;
					}
					
					if(data[curPos] == Integer.MAX_VALUE){
						lpos = -1;
						continue;
					}
					
					hpos = rc.height() * Math.abs(data[curPos] - min)/Math.abs(max - min);
					// Offsets are truncated to whole pixels, so points and segment ends land on
					// integer rows.
					double toppos = rc.bottom - (int)hpos;
					if(toppos <= rc.top){
						toppos = rc.top + 1;
					}
					if(toppos >= rc.bottom + 1){
						continue;
					}
					if(i > 0 && data[curPos - 1] != Integer.MAX_VALUE){
						if(lpos < 0){
							long baseval = (long) rc.height();
							
							lpos = rc.bottom - (int)((baseval * (data[curPos - 1] - min)/(max - min)));
							if(lpos <= rc.top){
								lpos = rc.top + 1;
							}
							if(lpos >= rc.bottom){
								lpos = rc.bottom - 1;
							}
						}
												
					canvas.drawLine(config.xPositions[i - 1], (int)lpos,config.xPositions[i], (int)toppos,mPaint);
					}
					
					lpos = (int)toppos;
				}
			}
		}
		catch (ArithmeticException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws volume bars for bars[start, end), scaled from 0 up to dataset.subMax, and stops at the
	 * first null bar. plusJudge holds the current direction, so the paint color changes only when
	 * the direction flips. open <= close counts as rising (red) and anything else as falling
	 * (cyan).
	 */
	public static void drawBoxes(Canvas canvas, Paint mPaint,int start,int end,DataSet dataset,
			float left,float upparts,float downparts,ChartConfig config){
		int i;
		boolean plusJudge = true;
		HitRect rc = new HitRect(0,0,0,0);
		double max = dataset.subMax;
		double min = dataset.subMin;		
		mPaint.setColor(Color.RED);
		for(i = start;i < end;++i){	
			if(i < dataset.size){
				if(dataset.bars[i] == null){
					break;
				}
				if(left > 1){
					rc.left = config.xPositions[i - start] - upparts;
					rc.right = config.xPositions[i - start] + downparts;
				}else{
					rc.left = config.xPositions[i - start] - left/2;
					rc.right = rc.left + left;
				}
				// The bar top comes from the volume scaled from 0 to max. The baseline is the
				// pixel of 0 on the min-to-max scale, plus one. With min 0 it is clamped to bottom
				// - 1 and then raised back to bottom.
				float nlpos = toPixelYLong(config,(long)dataset.bars[i].volume,0L,(long)max);
				float ntoppos = toPixelYLong(config,0L,(long)min,(long)max) + 1;
				if(dataset.bars[i].open <= dataset.bars[i].close){// 阳线
					if(plusJudge == false){			
						mPaint.setColor(Color.RED);
						plusJudge = true;
					}
				}
				else
				{		
					if(plusJudge == true){
						mPaint.setColor(Color.CYAN);
						plusJudge = false;
					}
				}			
				
				// Narrow bars are a single line at the right edge.
				if((rc.right - rc.left) <= 2){	
					if(plusJudge == true){
						mPaint.setColor(Color.RED);	
					}
					else{
						mPaint.setColor(Color.CYAN);
					}
					
					canvas.drawLine(rc.right,nlpos,rc.right, ntoppos, mPaint);
				}else{				
					if(plusJudge == true){ // 阳线
						mPaint.setColor(Color.RED);
						mPaint.setStyle(Style.STROKE);
						// Rising bars are outlined only, with the outline ending one pixel above
						// the baseline; falling bars are filled to the baseline.
						canvas.drawRect(rc.left, nlpos, rc.right, ntoppos - 1, mPaint);
						mPaint.setStyle(Style.FILL);											
					}else{
						mPaint.setColor(Color.CYAN);
						canvas.drawRect(rc.left, nlpos, rc.right, ntoppos, mPaint);
					}
				}				
			}
		}
	}
}
