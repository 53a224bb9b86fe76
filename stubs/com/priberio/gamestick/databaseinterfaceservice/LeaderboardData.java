/*
 * Stand-in for the GameStick platform's LeaderboardData: ranked entries of the game's leaderboard.
 */
package com.priberio.gamestick.databaseinterfaceservice;

import java.util.List;

public class LeaderboardData {
	private final List<Entry> entries;

	public LeaderboardData(List<Entry> entries) {
		this.entries = entries;
	}

	public List<Entry> GetEntries() {
		return entries;
	}

	public static class Entry {
		private final int avatarID, score, position;
		private final String name;

		public Entry(int avatarID, String name, int score, int position) {
			this.avatarID = avatarID;
			this.name = name;
			this.score = score;
			this.position = position;
		}

		public int AvatarID() {
			return avatarID;
		}

		public String Name() {
			return name;
		}

		public int Score() {
			return score;
		}

		/** 1-based rank, highest score first. */
		public int Position() {
			return position;
		}
	}
}
