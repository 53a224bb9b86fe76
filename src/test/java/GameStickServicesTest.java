/*
 * Drives the GameStick service requests from Lua through STEPS and compares the printed event and
 * row lines with exact text. Before each test, a JSON server file is written and named by the
 * gamestick.server property, which DatabaseInterfaceService reads when it is created. After each
 * test, the property is cleared and the store is set back to unpaid, so neither carries over to
 * later tests. Events that succeed carry a short name such as LBGetNearest. Failures carry the
 * full Request name, such as LeaderBoard_GetNearest, with isError and a message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priberio.gamestick.databaseinterfaceservice.DatabaseInterfaceService;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The GameStick service jobs, through Lua as RunLua runs it, against a server file of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class GameStickServicesTest {
	/** Lua that runs requests one after another (a download once it ends), printing each event and its data rows. */
	static final String STEPS = "local gs = require('plugin.gamestick')\n"
			+ "local function fields(t, keys)\n"
			+ "  local line = {}\n"
			+ "  for _, k in ipairs(keys) do if t[k] ~= nil then line[#line + 1] = k .. '=' .. tostring(t[k]) end end\n"
			+ "  return table.concat(line, ' ')\n"
			+ "end\n"
			+ "function run(steps, i)\n"
			+ "  i = i or 1\n"
			+ "  if not steps[i] then return end\n"
			+ "  gs[steps[i][1]](steps[i][2], function(e)\n"
			+ "    print('event ' .. fields(e, {'name', 'id', 'isError', 'message', 'count', 'response', 'input', 'url',"
			+ " 'progress', 'misc', 'destination'}))\n"
			+ "    for _, x in ipairs(e.data or {}) do\n"
			+ "      print('row ' .. fields(x, {'position', 'id', 'name', 'score', 'avatarID', 'completed', 'cost'}))\n"
			+ "    end\n"
			+ "    if e.name ~= 'DownloadProgress' then run(steps, i + 1) end\n"
			+ "  end)\n"
			+ "end\n";

	/** The event and row lines that a script printed. */
	static String events(String lua) throws Exception {
		// Keeps only the lines that STEPS printed, joined without a trailing newline, so other
		// output does not disturb exact comparisons. In STEPS, fields() prints only non-nil keys,
		// in the order given, so "event name=LBSaveScore id=2" means isError, message and the rest
		// were nil. run calls gs[name](args, listener) and starts the next step only after an
		// event other than DownloadProgress, so each request is made after the previous one has
		// been answered.
		return RunLua.printedBy(STEPS + lua).lines().filter(line -> line.startsWith("event ") || line.startsWith("row "))
				.collect(Collectors.joining("\n"));
	}

	@Before
	public void server() throws Exception {
		File server = File.createTempFile("server", ".json");
		// org.json reads single-quoted strings. The second achievement has no xpValue, and the
		// item's url is what IAPGetPurchasedItemURL answers once the item is bought.
		Files.write(server.toPath(), ("{'player': {'name': 'Ann', 'avatarID': 2},"
				+ " 'leaderboard': [{'name': 'Bob', 'avatarID': 1, 'score': 500}, {'name': 'Cid', 'avatarID': 3, 'score': 300},"
				+ " {'name': 'Dee', 'avatarID': 4, 'score': 100}],"
				+ " 'items': [{'id': 'sword', 'name': 'Sword', 'cost': '0.99', 'url': 'http://127.0.0.1:8000/sword.bin'}],"
				+ " 'achievements': [{'id': 1, 'name': 'First', 'xpValue': 10}, {'id': 2, 'name': 'Second'}]}").getBytes());
		// Read when the service is created, so it must be set before the script runs.
		System.setProperty("gamestick.server", server.getPath());
	}

	@After
	public void noServer() {
		System.clearProperty("gamestick.server");
		// storePays is static and would otherwise stay set for later tests.
		DatabaseInterfaceService.setStorePays(false);
	}

	@Test
	public void leaderboard() throws Exception {
		// Before any save, the player has no entry in the ranked list, so GetNearest fails. After
		// saving 400, the ranking is 500, 400, 300, 100 at positions 1 to 4. GetRange from 3 to 9
		// covers indexes 2 to 8, cut to the list's end, giving positions 3 and 4. GetNearest with
		// range 1 takes indexes 0 to 2 around the player's index 1 and sorts them by score in the
		// direction asked.
		assertEquals("event name=LeaderBoard_GetNearest id=1 isError=true message=No score saved\n"
				+ "event name=LBSaveScore id=2\n"
				+ "event name=LBGetTop50 id=3\n"
				+ "row position=1 name=Bob score=500 avatarID=1\n"
				+ "row position=2 name=Ann score=400 avatarID=2\n"
				+ "row position=3 name=Cid score=300 avatarID=3\n"
				+ "row position=4 name=Dee score=100 avatarID=4\n"
				+ "event name=LBGetRange id=4\n"
				+ "row position=3 name=Cid score=300 avatarID=3\n"
				+ "row position=4 name=Dee score=100 avatarID=4\n"
				+ "event name=LBGetNearest id=5\n"
				+ "row position=3 name=Cid score=300 avatarID=3\n"
				+ "row position=2 name=Ann score=400 avatarID=2\n"
				+ "row position=1 name=Bob score=500 avatarID=1\n"
				+ "event name=LBGetNearest id=6\n"
				+ "row position=1 name=Bob score=500 avatarID=1\n"
				+ "row position=2 name=Ann score=400 avatarID=2\n"
				+ "row position=3 name=Cid score=300 avatarID=3",
				events("run({{'LBGetNearest', {range = 1, requestID = 1}}, {'LBSaveScore', {score = 400, requestID = 2}},"
						+ " {'LBGetTop50', {requestID = 3}}, {'LBGetRange', {from = 3, to = 9, requestID = 4}},"
						+ " {'LBGetNearest', {range = 1, sort_ascending = true, requestID = 5}},"
						+ " {'LBGetNearest', {range = 1, sort_ascending = false, requestID = 6}}})"));
	}

	@Test
	public void savedState() throws Exception {
		// Before any save, the service answers a load with a null stream, which arrives in Lua as
		// the Game_LoadState failure "No state found". After the save, the stored text comes back
		// as input.
		assertEquals("event name=Game_LoadState id=1 isError=true message=No state found\n"
				+ "event name=SaveState id=2\n"
				+ "event name=LoadState id=3 input=level 3",
				events("run({{'LoadState', {requestID = 1}}, {'SaveState', {data = 'level 3', requestID = 2}},"
						+ " {'LoadState', {requestID = 3}}})"));
	}

	@Test
	public void achievements() throws Exception {
		// The achievement's id is compared as decimal text, so the number 1 finds achievement 1
		// and the string '9' finds none. Only the matched entry is replaced with completed true.
		assertEquals("event name=GetAllAchievements id=1 count=2\n"
				+ "row id=1 name=First completed=false\n"
				+ "row id=2 name=Second completed=false\n"
				+ "event name=SetAchievementComplete id=2\n"
				+ "event name=Achievement_SetAchievementComplete id=3 isError=true message=Unknown achievement 9\n"
				+ "event name=GetAllAchievements id=4 count=2\n"
				+ "row id=1 name=First completed=true\n"
				+ "row id=2 name=Second completed=false",
				events("run({{'GetAllAchievements', {requestID = 1}}, {'SetAchievementComplete', {achievementID = 1, requestID = 2}},"
						+ " {'SetAchievementComplete', {achievementID = '9', requestID = 3}}, {'GetAllAchievements', {requestID = 4}}})"));
	}

	@Test
	public void analyticsEventIsLoggedAndAnswered() throws Exception {
		assertEquals("event name=AnalyticsGameEvent id=1",
				events("run({{'AnalyticsGameEvent', {eventID = 'level', data = 'won', requestID = 1}}})"));
		// eventID and data reach the service as one map entry, and the service logs it in Map's
		// text form.
		assertTrue(ShadowLog.getLogsForTag("GameStick").stream().anyMatch(log -> log.msg.contains("{level=won}")));
	}

	@Test
	public void storeIsUnpaidUnlessTheTestPays() throws Exception {
		String script = "run({{'IAPGetItemsForPurchase', {requestID = 1}}, {'IAPPurchaseItem', {itemID = 'sword', requestID = 2}},"
				+ " {'IAPGetPurchasedItems', {requestID = 3}}, {'IAPGetPurchasedItemURL', {itemID = 'sword', requestID = 4}}})";
		// While the store does not pay, the purchase answers false, the purchased list stays
		// empty, and asking for the item's URL fails.
		assertEquals("event name=IAPGetItemsForPurchase id=1\n"
				+ "row id=sword name=Sword cost=0.99\n"
				+ "event name=IAPPurchaseItem id=2 response=false\n"
				+ "event name=IAPGetPurchasedItems id=3\n"
				+ "event name=InAppPurchase_GetPurchasedItemURL id=4 isError=true message=Item not purchased",
				events(script));
		DatabaseInterfaceService.setStorePays(true);
		// Once the store pays, the item is recorded as purchased, and its URL comes from the
		// server file.
		assertEquals("event name=IAPGetItemsForPurchase id=1\n"
				+ "row id=sword name=Sword cost=0.99\n"
				+ "event name=IAPPurchaseItem id=2 response=true\n"
				+ "event name=IAPGetPurchasedItems id=3\n"
				+ "row id=sword name=Sword cost=0.99\n"
				+ "event name=IAPGetPurchasedItemURL id=4 url=http://127.0.0.1:8000/sword.bin",
				events(script));
	}
}
