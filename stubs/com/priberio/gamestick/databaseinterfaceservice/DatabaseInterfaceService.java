/*
 * Stand-in for the GameStick platform's DatabaseInterfaceService: the game's server (leaderboard, saved state,
 * achievements, analytics) and its store, kept in memory. The server's content comes from the JSON file that
 * the system property gamestick.server names (none: an empty server). The store answers unpaid: nothing is
 * bought unless a test's own call to setStorePays(true) lets it.
 */
package com.priberio.gamestick.databaseinterfaceservice;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseInterfaceService {
	public enum Request {
		LeaderBoard_GetTop50, LeaderBoard_GetRange, LeaderBoard_GetNearest, LeaderBoard_SaveScore, Game_SaveState,
		Game_LoadState, Achievement_GetAllAchievements, Achievement_SetAchievementComplete, Analytics_GameEvent,
		InAppPurchase_GetPurchasedItems, InAppPurchase_GetItemsForPurchase, InAppPurchase_PurchaseItem,
		InAppPurchase_GetPurchasedItemURL
	}

	public interface IJavaDatabaseInterfaceResponse {
		void InAppPurchase_GetItemsForPurchase_Response(AppItems items, int id);

		void InAppPurchase_GetPurchasedItems_Response(AppItems items, int id);

		void InAppPurchase_PurchaseItem_Response(boolean response, int id);

		void InAppPurchase_GetPurchasedItemURL_Response(String url, int id);

		void LeaderBoard_GetTop50_Response(LeaderboardData data, int id);

		void LeaderBoard_GetRange_Response(LeaderboardData data, int id);

		void LeaderBoard_GetNearest_Response(LeaderboardData data, int id);

		void LeaderBoard_SaveScore_Response(int id);

		void Game_SaveState_Response(int id);

		void Game_LoadState_Response(InputStream input, int id);

		void Achievement_GetAllAchievements_Response(Achievements achievements, int id);

		void Achievement_SetAchievementComplete_Response(int id);

		void Analytics_GameEvent_Response(int id);

		void DatabaseRequestFailed(Request request, String message, String extra, int id);
	}

	private static final String TAG = "GameStick";
	private static boolean storePays;

	private final IJavaDatabaseInterfaceResponse response;
	private final String playerName;
	private final int playerAvatarID;
	private final List<LeaderboardData.Entry> scores = new ArrayList<LeaderboardData.Entry>();
	private final List<LeaderboardData.Entry> playerScores = new ArrayList<LeaderboardData.Entry>();
	private final List<Achievements.Item> achievements = new ArrayList<Achievements.Item>();
	private final List<AppItems.AppItem> items = new ArrayList<AppItems.AppItem>();
	private final List<AppItems.AppItem> purchased = new ArrayList<AppItems.AppItem>();
	private final Map<String, String> itemURLs = new HashMap<String, String>();
	private byte[] state;

	public DatabaseInterfaceService(Activity activity, IJavaDatabaseInterfaceResponse response) {
		this.response = response;
		String serverFile = System.getProperty("gamestick.server");
		try {
			JSONObject server = serverFile == null ? new JSONObject()
					: new JSONObject(new String(Files.readAllBytes(Paths.get(serverFile)), StandardCharsets.UTF_8));
			JSONObject player = server.optJSONObject("player");
			playerName = player == null ? "Player" : player.optString("name", "Player");
			playerAvatarID = player == null ? 0 : player.optInt("avatarID");
			JSONArray list = server.optJSONArray("leaderboard");
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject entry = list.getJSONObject(i);
				scores.add(new LeaderboardData.Entry(entry.optInt("avatarID"), entry.optString("name"),
						entry.optInt("score"), 0));
			}
			list = server.optJSONArray("items");
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				items.add(new AppItems.AppItem(item.optString("id"), item.optString("name"),
						item.optString("description"), item.optString("cost"), item.optString("currency")));
				itemURLs.put(item.optString("id"), item.optString("url"));
			}
			list = server.optJSONArray("achievements");
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				achievements.add(new Achievements.Item(item.optInt("id"), item.optString("name"),
						item.optString("description"), item.optString("type"), item.optString("fileName"),
						item.optString("fileUrl"), false, item.optInt("xpValue")));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the server file " + serverFile, e);
		}
	}

	/** Lets the store take payment; only a test's own call sets it. */
	public static void setStorePays(boolean pays) {
		storePays = pays;
	}

	/** The scores ranked highest first, each still without its position. */
	private List<LeaderboardData.Entry> ranked() {
		List<LeaderboardData.Entry> ranked = new ArrayList<LeaderboardData.Entry>(scores);
		ranked.sort(Comparator.comparingInt(LeaderboardData.Entry::Score).reversed());
		return ranked;
	}

	/** The ranked entries from index from up to index to, with their 1-based positions. */
	private List<LeaderboardData.Entry> positioned(List<LeaderboardData.Entry> ranked, int from, int to) {
		List<LeaderboardData.Entry> entries = new ArrayList<LeaderboardData.Entry>();
		for (int i = Math.max(0, from); i < Math.min(ranked.size(), to); i++) {
			LeaderboardData.Entry entry = ranked.get(i);
			entries.add(new LeaderboardData.Entry(entry.AvatarID(), entry.Name(), entry.Score(), i + 1));
		}
		return entries;
	}

	public void LeaderBoard_GetTop50(int id) {
		response.LeaderBoard_GetTop50_Response(new LeaderboardData(positioned(ranked(), 0, 50)), id);
	}

	public void LeaderBoard_GetRange(int from, int to, int id) {
		response.LeaderBoard_GetRange_Response(new LeaderboardData(positioned(ranked(), from - 1, to)), id);
	}

	public void LeaderBoard_GetNearest(int range, boolean sortAscending, int id) {
		List<LeaderboardData.Entry> ranked = ranked();
		int best = 0;
		while (best < ranked.size() && !playerScores.contains(ranked.get(best))) {
			best++;
		}
		if (best == ranked.size()) {
			response.DatabaseRequestFailed(Request.LeaderBoard_GetNearest, "No score saved", null, id);
			return;
		}
		List<LeaderboardData.Entry> nearest = positioned(ranked, best - range, best + range + 1);
		Comparator<LeaderboardData.Entry> byScore = Comparator.comparingInt(LeaderboardData.Entry::Score);
		nearest.sort(sortAscending ? byScore : byScore.reversed());
		response.LeaderBoard_GetNearest_Response(new LeaderboardData(nearest), id);
	}

	public void LeaderBoard_SaveScore(int score, int id) {
		LeaderboardData.Entry entry = new LeaderboardData.Entry(playerAvatarID, playerName, score, 0);
		scores.add(entry);
		playerScores.add(entry);
		response.LeaderBoard_SaveScore_Response(id);
	}

	public void Game_SaveState(byte[] data, int id) {
		state = data.clone();
		response.Game_SaveState_Response(id);
	}

	public void Game_LoadState(int id) {
		response.Game_LoadState_Response(state == null ? null : new ByteArrayInputStream(state), id);
	}

	public void Achievement_GetAllAchievements(int id) {
		response.Achievement_GetAllAchievements_Response(new Achievements(new ArrayList<Achievements.Item>(achievements)), id);
	}

	public void Achievement_SetAchievementComplete(String achievementID, int id) {
		for (int i = 0; i < achievements.size(); i++) {
			Achievements.Item item = achievements.get(i);
			if (String.valueOf(item.ID()).equals(achievementID)) {
				achievements.set(i, new Achievements.Item(item.ID(), item.Name(), item.Description(), item.Type(),
						item.FileName(), item.FileURL(), true, item.XPValue()));
				response.Achievement_SetAchievementComplete_Response(id);
				return;
			}
		}
		response.DatabaseRequestFailed(Request.Achievement_SetAchievementComplete, "Unknown achievement " + achievementID,
				achievementID, id);
	}

	public void Analytics_GameEvent(Map<String, String> event, int id) {
		Log.i(TAG, "Analytics game event " + event);
		response.Analytics_GameEvent_Response(id);
	}

	public void InAppPurchase_GetPurchasedItems(int id) {
		response.InAppPurchase_GetPurchasedItems_Response(new AppItems(new ArrayList<AppItems.AppItem>(purchased)), id);
	}

	public void InAppPurchase_GetItemsForPurchase(int id) {
		response.InAppPurchase_GetItemsForPurchase_Response(new AppItems(new ArrayList<AppItems.AppItem>(items)), id);
	}

	public void InAppPurchase_PurchaseItem(String itemID, int id) {
		boolean paid = false;
		for (AppItems.AppItem item : items) {
			if (storePays && item.ID().equals(itemID)) {
				purchased.remove(item);
				purchased.add(item);
				paid = true;
			}
		}
		response.InAppPurchase_PurchaseItem_Response(paid, id);
	}

	public void InAppPurchase_GetPurchasedItemURL(String itemID, int id) {
		for (AppItems.AppItem item : purchased) {
			if (item.ID().equals(itemID)) {
				response.InAppPurchase_GetPurchasedItemURL_Response(itemURLs.get(itemID), id);
				return;
			}
		}
		response.DatabaseRequestFailed(Request.InAppPurchase_GetPurchasedItemURL, "Item not purchased", itemID, id);
	}
}
