package com.garsanex.model;

/**
 * A server entry of the auth reply. All values are text as the reply gives them: kind ("QT"
 * quote server), type (list type, "TD"), name, host, port, altPort, index, line (1..3), usage
 * and capacity (load), base and value (the other sort ratio), businessDate.
 */
public class QuoteRecord {
	public String kind = "";
	public String type = "";
	public String name = "";
	public String host = "";
	public String port = "";
	public String altPort = "";
	public String index = "0";
	public String line = "1";
	public String usage = "0";
	public String capacity = "0";
	public String base = "1";
	public String value = "0";
	public String businessDate = "0";
}
