/*
 * Holds one order's number, date, amount and server name as strings. They are set once in the
 * constructor and read only through getters.
 */
package com.dordetor.softstarsdk;

public class OrderData {
	private String number, date, amount, serverName;

	public OrderData(String number, String date, String amount, String serverName) {
		this.number = number;
		this.date = date;
		this.amount = amount;
		this.serverName = serverName;
	}

	public String getNumber() {
		return number;
	}

	public String getDate() {
		return date;
	}

	public String getAmount() {
		return amount;
	}

	public String getServerName() {
		return serverName;
	}
}
