/*
 * Holds a quote's fields as display strings; each starts empty rather than null, so a screen can
 * show an unfilled field without a null check.
 */
package com.garsanex.entity;

/** A quote snapshot as text, for the detail and trade screens. */
public class QuoteInfo {
	public String name = "";
	public String code = "";
	public String symbol = "";
	public String exchange = "";
	public String marketName = "";
	public String marketId = "";
	public String productId = "";
	/**
	 * Prices and volumes are kept as text; nothing here parses or checks them.
	 */
	public String lastPrice = "";
	public String bidPrice = "";
	public String askPrice = "";
	public String bidVolume = "";
	public String askVolume = "";
	public String change = "";
	public String changePercent = "";
	public String volume = "";
	public String tickVolume = "";
	public String preClose = "";
	public String preSettle = "";
	public String basePrice = "";
	public String openInterest = "";
	public String interestChange = "";
}
