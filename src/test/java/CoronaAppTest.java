/*
 * Starts the app through RunLua.printedBy with short Lua scripts and checks what they print and
 * what is logged under the tag "Log:". The scripts load the plugin with
 * require('plugin.gamestick') and check the functions it registers, how events find their
 * listeners, and how score, requestID and data fields are read. Events reach Lua only after the
 * script returns, when RunLua idles the main looper. So the asserts check what a whole run
 * printed, not the moment of each call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ansca.corona.CoronaRuntime;
import com.naef.jnlua.LuaState;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The app's start and the plugin's own rules, through Lua as RunLua runs it. */
@RunWith(RobolectricTestRunner.class)
public class CoronaAppTest {
	@Test
	public void applicationLogsEachRuntimeEvent() throws Exception {
		RunLua.printedBy("print('started')");
		// RunLua pauses the activity, resumes it and pauses it again, so ONSUSPENDED is logged
		// twice; distinct keeps first appearances in their order. The resume inside setup logs no
		// ONRESUMED, because the activity tells listeners of a resume only after a pause.
		assertEquals(Arrays.asList("ONLOADED", "ONSTARTED", "ONSUSPENDED", "ONRESUMED", "SHAQDOWN ONEXITING"),
				ShadowLog.getLogsForTag("Log:").stream().map(log -> log.msg).distinct().collect(Collectors.toList()));
	}

	@Test
	public void requireGivesTheFunctions() throws Exception {
		String printed = RunLua.printedBy("local gs = require('plugin.gamestick')\n"
				+ "local n = 0 for name, f in pairs(gs) do if type(f) == 'function' then n = n + 1 end end\n"
				+ "print('functions', n, select('#', gs.init()), select('#', gs.show()))");
		// print separates its arguments with tabs. The module table holds 19 functions, and init
		// and show each return no values, which gives "functions\t19\t0\t0".
		assertTrue(printed, printed.contains("functions\t19\t0\t0"));
	}

	@Test
	public void requireFailsWithoutActivity() {
		// No CoronaActivity has been created here, so CoronaEnvironment has no current activity
		// when the plugin is required.
		LuaState lua = new CoronaRuntime().getLuaState();
		// select(2, ...) keeps only pcall's error message, which call(0, 1) leaves on top of the
		// stack.
		lua.load(new ByteArrayInputStream("return select(2, pcall(require, 'plugin.gamestick'))".getBytes()), "=test");
		lua.call(0, 1);
		assertEquals("Activity cannot be null.", lua.toString(-1));
	}

	@Test
	public void eachEventGoesToTheListenerOfItsRequest() throws Exception {
		String printed = RunLua.printedBy("local gs = require('plugin.gamestick')\n"
				+ "print('error', pcall(gs.GSTest, 'x'))\n"
				+ "gs.GSTest(7)\n"
				+ "gs.LBGetTop50({requestID = 7}, function(e) print('seven', e.name, e.id) end)\n"
				+ "gs.LBSaveScore({score = 1, requestID = 1}, function(e) print('one', e.name, e.id) end)\n"
				+ "gs.LBGetTop50({requestID = 2}, function(e) print('two', e.name, e.id) end)");
		// The message has the form that LuaState.checkInteger gives, so GSTest checks its first
		// argument as a number.
		assertTrue(printed, printed.contains("error\tfalse\tbad argument #1 (number expected, got string)"));
		// The event with id 7, printed as LBSaveScore, reaches the listener given later with
		// requestID 7, not the one whose request produced the event. Each other event reaches the
		// listener of its own requestID.
		assertTrue(printed, printed.contains("seven\tLBSaveScore\t7\none\tLBSaveScore\t1\ntwo\tLBGetTop50\t2\n"));
	}

	@Test
	public void fieldRules() throws Exception {
		String printed = RunLua.printedBy("local gs = require('plugin.gamestick')\n"
				+ "gs.LBSaveScore({score = 5, requestID = 1}, 'not a function')\n"
				+ "gs.LBSaveScore({score = 6, requestID = 'abc'}, print)\n"
				+ "gs.LBSaveScore({score = 7.9, requestID = 2.5}, function(e)\n"
				+ "  print('event', e.name, e.id)\n"
				+ "  gs.SaveState({data = 3.7}, function(e)\n"
				+ "    gs.LoadState({}, function(e)\n"
				+ "      print('state', e.input)\n"
				+ "      gs.LBGetTop50({}, function(e) for _, x in ipairs(e.data) do print('score', x.score) end end)\n"
				+ "    end)\n"
				+ "  end)\n"
				+ "end)");
		// Each request is made inside the listener of the one before, so they run in order. A
		// requestID of 2.5 arrives as id 2.
		assertTrue(printed, printed.contains("event\tLBSaveScore\t2\n"));
		assertTrue(printed, printed.contains("state\t3.7\n"));
		// The score 7.9 is stored as 7. The gamestick.server property is unset here, so the
		// leaderboard starts empty and lists only saved scores.
		assertTrue(printed, printed.contains("score\t7\n"));
		// A listener that is not a function, or a requestID that is not a number, keeps that
		// request's score from being saved.
		assertFalse(printed, printed.contains("score\t5") || printed.contains("score\t6"));
	}
}
