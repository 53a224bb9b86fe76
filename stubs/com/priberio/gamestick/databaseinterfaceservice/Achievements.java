/*
 * Stand-in for the GameStick platform's Achievements: the game's achievements and whether the player owns each.
 */
package com.priberio.gamestick.databaseinterfaceservice;

import java.util.List;

public class Achievements {
	private final List<Item> items;

	public Achievements(List<Item> items) {
		this.items = items;
	}

	public List<Item> GetItems() {
		return items;
	}

	public static class Item {
		private final int id, xpValue;
		private final String name, description, type, fileName, fileURL;
		private final boolean owner;

		public Item(int id, String name, String description, String type, String fileName, String fileURL,
				boolean owner, int xpValue) {
			this.id = id;
			this.name = name;
			this.description = description;
			this.type = type;
			this.fileName = fileName;
			this.fileURL = fileURL;
			this.owner = owner;
			this.xpValue = xpValue;
		}

		public int ID() {
			return id;
		}

		public String Name() {
			return name;
		}

		public String Description() {
			return description;
		}

		public String Type() {
			return type;
		}

		public String FileName() {
			return fileName;
		}

		public String FileURL() {
			return fileURL;
		}

		public boolean isCurrentUserOwner() {
			return owner;
		}

		public int XPValue() {
			return xpValue;
		}
	}
}
