/*
 * Plain holder for one order's code, name, price, amount and direction as strings. All start
 * empty, and the holder is tied to its owning FastTrade.
 */
package com.lorsaren.fasttrade;

final class OrderInfoHolder {

	final FastTrade owner;
	public String orderCode;
	public String orderName;
	public String orderPrice;
	public String orderAmount;
	public String orderDirection;

	OrderInfoHolder(FastTrade fasttrade) {
		owner = fasttrade;
		orderCode = "";
		orderName = "";
		orderPrice = "";
		orderAmount = "";
		orderDirection = "";
	}
}
