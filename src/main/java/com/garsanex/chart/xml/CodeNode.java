package com.garsanex.chart.xml;

/**
 * A product node of the XML code table, all values as text: exchange, id, name, symbol,
 * decimals, contractSize and minMove.
 */
public class CodeNode {
	public String exchange = "";
	public String id = "0";
	public String name = "";
	public String symbol = "";
	public String decimals = "0";
	public String contractSize = "0";
	public String minMove = "0";

	public String getExchange() {
		return exchange;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSymbol() {
		return symbol;
	}

	public String getDecimals() {
		return decimals;
	}

	public String getContractSize() {
		return contractSize;
	}

	public String getMinMove() {
		return minMove;
	}
}
