/*
 * Stand-in for the GameStick platform's AppItems: items of the game's store.
 */
package com.priberio.gamestick.databaseinterfaceservice;

import java.util.List;

public class AppItems {
	private final List<AppItem> items;

	public AppItems(List<AppItem> items) {
		this.items = items;
	}

	public List<AppItem> GetItems() {
		return items;
	}

	public static class AppItem {
		private final String id, name, description, cost, currency;

		public AppItem(String id, String name, String description, String cost, String currency) {
			this.id = id;
			this.name = name;
			this.description = description;
			this.cost = cost;
			this.currency = currency;
		}

		public String ID() {
			return id;
		}

		public String Name() {
			return name;
		}

		public String Description() {
			return description;
		}

		public String Cost() {
			return cost;
		}

		public String Currency() {
			return currency;
		}
	}
}
