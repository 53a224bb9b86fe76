package plugin.gamestick;

import android.os.Handler;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;
import com.priberio.gamestick.databaseinterfaceservice.Achievements;
import com.priberio.gamestick.databaseinterfaceservice.AppItems;
import com.priberio.gamestick.databaseinterfaceservice.DatabaseInterfaceService;
import com.priberio.gamestick.databaseinterfaceservice.LeaderboardData;
import com.priberio.gamestick.downloadservice.DownloadService;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Implements the Lua interface for a Corona plugin.
 * <p>
 * Only one instance of this class will be created by Corona for the lifetime of the application.
 * This instance will be re-used for every new Corona activity that gets created.
 */
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	private static final String EVENT_NAME = "plugingamestickevent";
	private int fListener;
	
	/**
	 * Bound to the Lua state of the most recent require(). invoke clears it and then creates a new
	 * one.
	 */
	private CoronaRuntimeTaskDispatcher fCoronaRuntimeTaskDispatcher;
	
	/**
	 * Holds the registry reference of each request's listener, under the request's id, or under
	 * the url for a download. Each wrapper stores the listener it was given, and each response
	 * task fetches the one its id or url names. Every response but a download's progress then
	 * releases it. A later request with the same id or url takes the earlier one's place.
	 */
	private final Map<Object, Integer> luaFunctionReferenceKeys = new HashMap<Object, Integer>();
	
	/**
	 * Both services and their response objects are recreated on every require(), so each new
	 * activity gets its own instances.
	 */
	private DatabaseInterfaceService m_interface_service;
	private JavaDatabaseInterfaceResponse m_database_response;
	
	private DownloadService m_download_service;
	private DownloadResponse m_download_response;
	
	/**
	 * Reads table[keyName] as a string, whatever its Lua type. Numbers take Lua's text for them, so
	 * 3.7 stays "3.7". Booleans become "true" or "false". Any other type, including a missing key
	 * (nil), yields that type's display text instead of a value. The value is always popped, so
	 * the stack height is unchanged on return.
	 */
	private String getLuaTableEntryValueFrom(LuaState luaState, int luaTableStackIndex, String keyName)
	{
		luaState.getField(luaTableStackIndex, keyName);
		LuaType luaType = luaState.type(-1);
		String valueString;
		
		switch(luaType)
		{
			case STRING:
				valueString = luaState.toString(-1);
				break;
			case BOOLEAN:
				valueString = Boolean.toString(luaState.toBoolean(-1));
				break;
			case NUMBER:
				valueString = luaState.toString(-1);
				break;
			default:
				valueString = luaType.displayText();
                break;
		}
   
      // Guards against toString returning null, so callers never get a null string.
      if (valueString == null)
		{
      	valueString = LuaType.NIL.displayText();
      }
		
      // Pop the value from the Lua stack, now that we've read it.
      luaState.pop(1);
      
		return valueString;
	}
	
	/**
	 * Reads table[keyName] as an int. A missing key or an unlisted type yields 0, a boolean yields
	 * 1 or 0, and a number is truncated (2.9 becomes 2).
	 */
	private int getLuaTableEntryIntValueFrom(LuaState luaState, int luaTableStackIndex, String keyName)
	{
		luaState.getField(luaTableStackIndex, keyName);
		LuaType luaType = luaState.type(-1);
		int valueInt = 0;
		
		switch(luaType)
		{
			case STRING:
				// A non-numeric string such as "abc" throws NumberFormatException. This propagates
				// to the calling wrapper's catch, and the request is not sent.
				valueInt = Integer.parseInt(luaState.toString(-1));
				break;
			case BOOLEAN:
				if(luaState.toBoolean(-1))
				{
					valueInt=1;
				}
				else
				{
					valueInt=0;
				}
				break;
			case NUMBER:
				valueInt = (int)luaState.toNumber(-1);
				break;
		}
   
		// Pop the value from the Lua stack, now that we've read it.
		luaState.pop(1);
      
		return valueInt;
	}
	/**
	 * Reads table[keyName] as a boolean. Only the string "true" (exact case) and numbers that
	 * truncate to 1 are true. For example, 1.9 counts as true, while 2 and "TRUE" are false. A
	 * missing key is false.
	 */
	private boolean getLuaTableEntryBoolValueFrom(LuaState luaState, int luaTableStackIndex, String keyName)
	{
		luaState.getField(luaTableStackIndex, keyName);
		LuaType luaType = luaState.type(-1);
		boolean valueBool = false;
		
		switch(luaType)
		{
			case STRING:
				if("true".equals(luaState.toString(-1)))
				{
					valueBool = true;
				}
				else
				{
					valueBool = false;
				}
				break;
			case BOOLEAN:
				valueBool = luaState.toBoolean(-1);
				break;
			case NUMBER:
				// Truncation means any value from 1.0 up to, but not including, 2.0 counts as
				// true.
				if((int)luaState.toNumber(-1) == 1)
				{
					valueBool = true;
				}
				else
				{
					valueBool = false;
				}
				break;
		}
   
		// Pop the value from the Lua stack, now that we've read it.
		luaState.pop(1);
      
		return valueBool;
	}
	
	/** 
	 * Creates a new Lua interface to this plugin.
	 * <p>
	 * Note that a new LuaLoader instance will not be created for every CoronaActivity instance.
	 * That is, only one instance of this class will be created for the lifetime of the application process.
	 * This gives a plugin the option to do operations in the background while the CoronaActivity is destroyed.
	 */
	public LuaLoader() {
		// Set up this plugin to listen for Corona runtime events to be received by methods onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}
	
	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 * <p>
	 * Note that this method will be called every time a new CoronaActivity has been launched.
	 * This means that you'll need to re-initialize this plugin here.
	 * <p>
	 * Warning! This method is not called on the main UI thread.
	 * @param L Reference to the Lua state that the require() function was called from.
	 * @return Returns the number of values that the require() function will return.
	 *         <p>
	 *         Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke(LuaState L) {
		// Reset the Lua stack's dispatcher in case this plugin has been re-loaded.
		// This should be done when this plugin is re-loaded into a new instance of a CoronaActivity.
		this.fCoronaRuntimeTaskDispatcher = null;
		
		// Get the Corona activity associated with the Lua state that called this method.
		// It is possible for this value to be null if the CoronaView has been destroyed.
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		// Nothing is registered when there is no activity, and require() fails with this
		// exception.
		if (activity == null) {
			throw new IllegalArgumentException("Activity cannot be null.");
		}
		
		m_download_response = new DownloadResponse();
		m_download_service = new DownloadService(activity, m_download_response);
		
		m_database_response = new JavaDatabaseInterfaceResponse();
		m_interface_service = new DatabaseInterfaceService(activity, m_database_response);

		// Create a new Lua-to-Java dispatcher object.
		// This dispatcher is needed by plugins that require a response back from Android (as opposed one-way API calls).
		this.fCoronaRuntimeTaskDispatcher = new CoronaRuntimeTaskDispatcher(L);
		
		
		// Load the plugin.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new InitWrapper(),
			new ShowWrapper(),
			new GSTestFunctionWrapper(),
			new DownloadPackageWrapper(),
			new downloadResourceWrapper(),
			new cancelDownloadWrapper(),
			new leaderBoardGetTop50Wrapper(),
			new leaderBoardGetRangeWrapper(),
			new leaderBoardGetNearestWrapper(),
			new leaderBoardSaveScoreWrapper(),
			new gameSaveStateWrapper(),
			new gameLoadStateWrapper(),
			new achievementGetAllAchievementsWrapper(),
			new achievementSetAchievementCompleteWrapper(),
			new analyticsGameEventWrapper(),
			new inAppPurchaseGetPurchasedItemsWrapper(),
			new inAppPurchaseGetItemsForPurchaseWrapper(),
			new inAppPurchaseItemWrapper(),
			new inAppPurchaseGetPurchasedItemURLWrapper()
		};
		
		// require() passes the module name as argument 1, so the library table takes whatever name
		// the plugin was required under.
		String libName = L.toString( 1 );
		// JNLua's register leaves the module table on the stack, and that table is the single
		// value returned below.
		L.register(libName, luaFunctions);
		
		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
	}

	/**
	 * These return no values to Lua.
	 */
	public int init(LuaState L) {
		return 0;
	}

	public int show(LuaState L) {
		return 0;
	}
	
	/**
	 * Each wrapper's getName() is the function name seen from Lua, and changing it breaks existing
	 * Lua callers.
	 */
	private class InitWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			return init(L);
		}
	}
	private class ShowWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "show";
		}
		
		@Override
		public int invoke(LuaState L) {
			return show(L);
		}
	}

	private class GSTestFunctionWrapper implements NamedJavaFunction
	{
		@Override
		public String getName() {
			return "GSTest";
		}

		@Override
		public int invoke(LuaState L) {
			// This does not call the service. It fires an LBSaveScore event with the given id
			// straight through the listener stored under that id, which it also releases.
			// checkInteger is outside any try, so a non-integer argument raises a Lua error here.
			int id = L.checkInteger(1);
			m_database_response.LeaderBoard_SaveScore_Response(id);
			return 0;
		}
	}
	
	private class DownloadPackageWrapper implements NamedJavaFunction
	{		
		@Override
		public String getName() 
		{
			return "DownloadPackage";
		}
		
		@Override
		public int invoke(LuaState L) 
		{			
			// Every wrapper below expects (table, listener). The table holds the request fields
			// and the listener receives the response event.
			int luaTableStackIndex = 1;
			int luaFunctionStackIndex = 2;
			
			// checkType throws a Java runtime exception, which this catch swallows. A wrong
			// argument type is therefore only printed, the call returns no values, and no request
			// is sent.
			try
			{
				// Validate the paramters passed in.
				L.checkType(luaTableStackIndex, LuaType.TABLE);
				L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
				
				// Push a copy of the Lua function and move it into the Lua registry.
				L.pushValue(luaFunctionStackIndex);
				// ref pops the copy pushed above, leaving the caller's arguments as they were. The
				// reference is stored under the url once it has been read.
				int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			
				// A non-string url becomes its converted text, so a missing url is passed on as
				// the nil type's display text, not as null.
				String itemURL = getLuaTableEntryValueFrom(L, luaTableStackIndex, "url");
				luaFunctionReferenceKeys.put(itemURL, luaFunctionReferenceKey);
				m_download_service.DownloadPackage(itemURL);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			return 0;
		}
	}
	private class downloadResourceWrapper implements NamedJavaFunction
	{		
		@Override
		public String getName() 
		{
			return "DownloadResource";
		}
		
		@Override
		public int invoke(LuaState L) 
		{			
			int luaTableStackIndex = 1;
			int luaFunctionStackIndex = 2;
			
			try
			{
				// Validate the paramters passed in.
				L.checkType(luaTableStackIndex, LuaType.TABLE);
				L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
				
				// Push a copy of the Lua function and move it into the Lua registry.
				L.pushValue(luaFunctionStackIndex);
				int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			
				String itemURL = getLuaTableEntryValueFrom(L, luaTableStackIndex, "url");
				luaFunctionReferenceKeys.put(itemURL, luaFunctionReferenceKey);
				m_download_service.DownloadResource(itemURL);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			return 0;
		}
	}
	private class cancelDownloadWrapper implements NamedJavaFunction
	{		
		@Override
		public String getName() 
		{
			return "CancelDownload";
		}
		
		@Override
		public int invoke(LuaState L) 
		{			
			int luaTableStackIndex = 1;
			int luaFunctionStackIndex = 2;
			
			try
			{
				// Validate the paramters passed in.
				L.checkType(luaTableStackIndex, LuaType.TABLE);
				L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
				
				// Push a copy of the Lua function and move it into the Lua registry.
				L.pushValue(luaFunctionStackIndex);
				int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			
				String itemURL = getLuaTableEntryValueFrom(L, luaTableStackIndex, "url");
				luaFunctionReferenceKeys.put(itemURL, luaFunctionReferenceKey);
				m_download_service.CancelDownload(itemURL);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			return 0;
		}
	}
	
	/**
	 * Lua fields: requestID.
	 */
	private class leaderBoardGetTop50Wrapper implements NamedJavaFunction
	{
		@Override
		public String getName() 
		{ 
			return "LBGetTop50"; 
		}
		
		@Override
		public int invoke(LuaState L) 
		{			
			int luaTableStackIndex = 1;
			int luaFunctionStackIndex = 2;
			
			try
			{
				// Validate the paramters passed in.
				L.checkType(luaTableStackIndex, LuaType.TABLE);
				L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
				
				// Push a copy of the Lua function and move it into the Lua registry.
				L.pushValue(luaFunctionStackIndex);
				int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			
				int requestID = getLuaTableEntryIntValueFrom(L, luaTableStackIndex, "requestID");
				luaFunctionReferenceKeys.put(requestID, luaFunctionReferenceKey);
				m_interface_service.LeaderBoard_GetTop50(requestID);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			return 0;
		}
	}
	/**
	 * Lua fields: from, to and requestID, all read as ints. Missing fields become 0.
	 */
	private class leaderBoardGetRangeWrapper implements NamedJavaFunction
	{
		@Override
		public String getName() 
		{ 
			return "LBGetRange"; 
		}
		
		@Override
		public int invoke(LuaState L) 
		{			
			int luaTableStackIndex = 1;
			int luaFunctionStackIndex = 2;
			
			try
			{
				// Validate the paramters passed in.
				L.checkType(luaTableStackIndex, LuaType.TABLE);
				L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
				
				// Push a copy of the Lua function and move it into the Lua registry.
				L.pushValue(luaFunctionStackIndex);
				int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			
				int from = getLuaTableEntryIntValueFrom(L, luaTableStackIndex, "from");
				int to = getLuaTableEntryIntValueFrom(L, luaTableStackIndex, "to");
				int requestID = getLuaTableEntryIntValueFrom(L, luaTableStackIndex, "requestID");
				luaFunctionReferenceKeys.put(requestID, luaFunctionReferenceKey);
				m_interface_service.LeaderBoard_GetRange(from, to, requestID);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			return 0;
		}
	}
	/**
	 * Lua fields: range (int), sort_ascending (boolean) and requestID.
	 */
	private class leaderBoardGetNearestWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "LBGetNearest";
		}
		
		@Override
		public int invoke(LuaState L) 
		{			
			int luaTableStackIndex = 1;
			int luaFunctionStackIndex = 2;
			
			try
			{
				// Validate the paramters passed in.
				L.checkType(luaTableStackIndex, LuaType.TABLE);
				L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
				
				// Push a copy of the Lua function and move it into the Lua registry.
				L.pushValue(luaFunctionStackIndex);
				int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			
				int range = getLuaTableEntryIntValueFrom(L, luaTableStackIndex, "range");
				boolean sort_ascending = getLuaTableEntryBoolValueFrom(L, luaTableStackIndex, "sort_ascending");
				int requestID = getLuaTableEntryIntValueFrom(L, luaTableStackIndex, "requestID");
				luaFunctionReferenceKeys.put(requestID, luaFunctionReferenceKey);
				m_interface_service.LeaderBoard_GetNearest(range, sort_ascending, requestID);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			return 0;
		}
	}
	/**
	 * Lua fields: score and requestID. A fractional score is truncated.
	 */
	private class leaderBoardSaveScoreWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "LBSaveScore";
		}
		
		@Override
		public int invoke(LuaState L) 
		{			
			int luaTableStackIndex = 1;
			int luaFunctionStackIndex = 2;
			
			try
			{
				// Validate the paramters passed in.
				L.checkType(luaTableStackIndex, LuaType.TABLE);
				L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
				
				// Push a copy of the Lua function and move it into the Lua registry.
				L.pushValue(luaFunctionStackIndex);
				int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
			
				int score = getLuaTableEntryIntValueFrom(L, luaTableStackIndex, "score");
				int requestID = getLuaTableEntryIntValueFrom(L, luaTableStackIndex, "requestID");
				luaFunctionReferenceKeys.put(requestID, luaFunctionReferenceKey);
				m_interface_service.LeaderBoard_SaveScore(score, requestID);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			return 0;
		}
	}
	/**
	 * Lua fields: data and requestID. data is converted to text first, so a number is saved as Lua's
	 * text for it.
	 */
	private class gameSaveStateWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "SaveState";
		}
		
		@Override
		public int invoke(LuaState L) 
		{			
			int luaTableStackIndex = 1;
			int luaFunctionStackIndex = 2;
			
			try
			{
				// Validate the paramters passed in.
				L.checkType(luaTableStackIndex, LuaType.TABLE);
				L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
				
				// Push a copy of the Lua function and move it into the Lua registry.
				L.pushValue(luaFunctionStackIndex);
				int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
				
				String dataString = getLuaTableEntryValueFrom(L, luaTableStackIndex, "data");
				// getBytes uses the platform default charset. LoadState reads the stream back with
				// a Scanner, which also uses that default.
				byte[] itemData = dataString.getBytes();
				
				int requestID = getLuaTableEntryIntValueFrom(L, luaTableStackIndex, "requestID");
				luaFunctionReferenceKeys.put(requestID, luaFunctionReferenceKey);
				m_interface_service.Game_SaveState(itemData, requestID);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			return 0;
		}
	}
	/**
	 * Lua fields: requestID.
	 */
	private class gameLoadStateWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "LoadState";
		}
		
		@Override
		public int invoke(LuaState L) 
		{			
			int luaTableStackIndex = 1;
			int luaFunctionStackIndex = 2;
			
			try
			{
				// Validate the paramters passed in.
				L.checkType(luaTableStackIndex, LuaType.TABLE);
				L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
				
				// Push a copy of the Lua function and move it into the Lua registry.
				L.pushValue(luaFunctionStackIndex);
				int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
				
				int requestID = getLuaTableEntryIntValueFrom(L, luaTableStackIndex, "requestID");
				luaFunctionReferenceKeys.put(requestID, luaFunctionReferenceKey);
				m_interface_service.Game_LoadState(requestID);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			return 0;
		}
	}
	private class achievementGetAllAchievementsWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "GetAllAchievements";
		}
		
		@Override
		public int invoke(LuaState L) 
		{			
			int luaTableStackIndex = 1;
			int luaFunctionStackIndex = 2;
			
			try
			{
				// Validate the paramters passed in.
				L.checkType(luaTableStackIndex, LuaType.TABLE);
				L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
				
				// Push a copy of the Lua function and move it into the Lua registry.
				L.pushValue(luaFunctionStackIndex);
				int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
				
				int requestID = getLuaTableEntryIntValueFrom(L, luaTableStackIndex, "requestID");
				luaFunctionReferenceKeys.put(requestID, luaFunctionReferenceKey);
				m_interface_service.Achievement_GetAllAchievements(requestID);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			return 0;
		}
	}
	/**
	 * Lua fields: achievementID (read as a string) and requestID.
	 */
	private class achievementSetAchievementCompleteWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "SetAchievementComplete";
		}
		
		@Override
		public int invoke(LuaState L) 
		{			
			int luaTableStackIndex = 1;
			int luaFunctionStackIndex = 2;
			
			try
			{
				// Validate the paramters passed in.
				L.checkType(luaTableStackIndex, LuaType.TABLE);
				L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
				
				// Push a copy of the Lua function and move it into the Lua registry.
				L.pushValue(luaFunctionStackIndex);
				int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
				
				String achievementID = getLuaTableEntryValueFrom(L, luaTableStackIndex, "achievementID");
				int requestID = getLuaTableEntryIntValueFrom(L, luaTableStackIndex, "requestID");
				luaFunctionReferenceKeys.put(requestID, luaFunctionReferenceKey);
				m_interface_service.Achievement_SetAchievementComplete(achievementID, requestID);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			return 0;
		}
	}
	/**
	 * Lua fields: eventID, data and requestID. Both strings use the same conversion as the other
	 * string fields.
	 */
	private class analyticsGameEventWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "AnalyticsGameEvent";
		}
		
		@Override
		public int invoke(LuaState L) 
		{
			int luaTableStackIndex = 1;
			int luaFunctionStackIndex = 2;
			
			try
			{
				// Validate the paramters passed in.
				L.checkType(luaTableStackIndex, LuaType.TABLE);
				L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
				
				// Push a copy of the Lua function and move it into the Lua registry.
				L.pushValue(luaFunctionStackIndex);
				int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
				
				String eventIDString = getLuaTableEntryValueFrom(L, luaTableStackIndex, "eventID");
				String dataString = getLuaTableEntryValueFrom(L, luaTableStackIndex, "data");
				int requestID = getLuaTableEntryIntValueFrom(L, luaTableStackIndex, "requestID");
				luaFunctionReferenceKeys.put(requestID, luaFunctionReferenceKey);
				// The service receives a one-entry map of eventID to data, so one call reports
				// exactly one key/value pair.
				Map<String, String> gameEvent = new HashMap<String, String>();
				gameEvent.put(eventIDString,dataString);
				m_interface_service.Analytics_GameEvent(gameEvent, requestID);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			return 0;
		}
	}
	/**
	 * Lua fields: requestID.
	 */
	private class inAppPurchaseGetPurchasedItemsWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "IAPGetPurchasedItems";
		}
		
		@Override
		public int invoke(LuaState L) 
		{			
			int luaTableStackIndex = 1;
			int luaFunctionStackIndex = 2;
			
			try
			{
				// Validate the paramters passed in.
				L.checkType(luaTableStackIndex, LuaType.TABLE);
				L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
				
				// Push a copy of the Lua function and move it into the Lua registry.
				L.pushValue(luaFunctionStackIndex);
				int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
				
				int requestID = getLuaTableEntryIntValueFrom(L, luaTableStackIndex, "requestID");
				luaFunctionReferenceKeys.put(requestID, luaFunctionReferenceKey);
				m_interface_service.InAppPurchase_GetPurchasedItems(requestID);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			return 0;
		}
	}

	private class inAppPurchaseGetItemsForPurchaseWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "IAPGetItemsForPurchase";
		}
		
		@Override
		public int invoke(LuaState L) 
		{			
			int luaTableStackIndex = 1;
			int luaFunctionStackIndex = 2;
			
			try
			{
				// Validate the paramters passed in.
				L.checkType(luaTableStackIndex, LuaType.TABLE);
				L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
				
				// Push a copy of the Lua function and move it into the Lua registry.
				L.pushValue(luaFunctionStackIndex);
				int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
				
				int requestID = getLuaTableEntryIntValueFrom(L, luaTableStackIndex, "requestID");
				luaFunctionReferenceKeys.put(requestID, luaFunctionReferenceKey);
				m_interface_service.InAppPurchase_GetItemsForPurchase(requestID);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			return 0;
		}
	}
	/**
	 * Lua fields: itemID (read as a string) and requestID.
	 */
	private class inAppPurchaseItemWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "IAPPurchaseItem";
		}
		
		@Override
		public int invoke(LuaState L) 
		{			
			int luaTableStackIndex = 1;
			int luaFunctionStackIndex = 2;
			
			try
			{
				// Validate the paramters passed in.
				L.checkType(luaTableStackIndex, LuaType.TABLE);
				L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
				
				// Push a copy of the Lua function and move it into the Lua registry.
				L.pushValue(luaFunctionStackIndex);
				int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
				
				String itemID = getLuaTableEntryValueFrom(L, luaTableStackIndex, "itemID");
				int requestID = getLuaTableEntryIntValueFrom(L, luaTableStackIndex, "requestID");
				luaFunctionReferenceKeys.put(requestID, luaFunctionReferenceKey);
				m_interface_service.InAppPurchase_PurchaseItem(itemID, requestID);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			return 0;
		}
	}
	/**
	 * Lua fields: itemID (read as a string) and requestID.
	 */
	private class inAppPurchaseGetPurchasedItemURLWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "IAPGetPurchasedItemURL";
		}
		
		@Override
		public int invoke(LuaState L) 
		{			
			int luaTableStackIndex = 1;
			int luaFunctionStackIndex = 2;
			
			try
			{
				// Validate the paramters passed in.
				L.checkType(luaTableStackIndex, LuaType.TABLE);
				L.checkType(luaFunctionStackIndex, LuaType.FUNCTION);
				
				// Push a copy of the Lua function and move it into the Lua registry.
				L.pushValue(luaFunctionStackIndex);
				int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
				
				String itemID = getLuaTableEntryValueFrom(L, luaTableStackIndex, "itemID");
				int requestID = getLuaTableEntryIntValueFrom(L, luaTableStackIndex, "requestID");
				luaFunctionReferenceKeys.put(requestID, luaFunctionReferenceKey);
				m_interface_service.InAppPurchase_GetPurchasedItemURL(itemID, requestID);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			return 0;
		}
	}
	
	/**
	 * Nested class to handle responses from our Database Service
	 *
	 */
	public class JavaDatabaseInterfaceResponse implements DatabaseInterfaceService.IJavaDatabaseInterfaceResponse
	{
		/**
		 * Every response below follows the same pattern. It builds a task that pushes the
		 * listener, then an event table, and calls the listener with that one argument. It then
		 * hands the task to the dispatcher, so the Lua state is touched only inside executeUsing
		 * on the runtime's thread, not on the service's calling thread.
		 */
		@Override
		public void InAppPurchase_GetItemsForPurchase_Response(final AppItems items, final int id) 
		{
			CoronaRuntimeTask task = new CoronaRuntimeTask()
			{
				public void executeUsing(CoronaRuntime runtime)
				{
					// The stack starts with nothing of ours on it. rawGet pushes the listener, and
					// newTable pushes the event above it, so setField(-2, ...) always targets the
					// event table while a value sits on top.
					final LuaState luaState = runtime.getLuaState();
					try
               {
						// Push the plugin's listener function on top of the Lua stack and take back its
						// reference ("luaFunctionReferenceKeys").
						luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.get(id));
						
						// Unreference the plugin's listener function.
						luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.remove(id));
						
						// Creates a new table that will be used for the event object table.
						luaState.newTable(0, 0);
						
						luaState.pushString("IAPGetItemsForPurchase");
						luaState.setField(-2, "name");
						
						luaState.pushInteger(id);
						luaState.setField(-2, "id");
         
						// Lua arrays are 1-based, so entries are stored at keys 1, 2, 3 and so on.
						// That lets the listener walk event.data with ipairs or #.
						int index = 1;
						luaState.newTable(0,0);
						// This is the absolute index of the data table. It stays valid while each
						// item table is pushed above it, which a relative index like -2 would not.
						final int luaTableStackIndex = luaState.getTop();
						for (AppItems.AppItem item : items.GetItems())
                  {
							luaState.newTable(0, 0);
							luaState.pushString(item.ID());
							luaState.setField(-2, "id");
							luaState.pushString(item.Name());
							luaState.setField(-2, "name");
							luaState.pushString(item.Description());
							luaState.setField(-2, "description");
							luaState.pushString(item.Cost());
							luaState.setField(-2, "cost");
							luaState.pushString(item.Currency());
							luaState.setField(-2, "currency");
							// Add the table to the root table.
							luaState.rawSet(luaTableStackIndex, index);
							// rawSet has popped the item table, so the data table is back on top
							// for the next item.
							index++;
						}
						// Attaches the finished data table to the event table, which is now at -2,
						// and pops it. This leaves the listener and the event for call(1, 0).
						luaState.setField(-2, "data");
						
						// Make the call to the Lua listener function.
						luaState.call(1, 0);
					} 
					catch (Exception ex)
               {
						ex.printStackTrace();
               }
				}
			};
			// Requires that require() has run, because the dispatcher is assigned in invoke.
			fCoronaRuntimeTaskDispatcher.send(task);
		}
		@Override
		public void InAppPurchase_GetPurchasedItems_Response(final AppItems items, final int id) 
		{
			CoronaRuntimeTask task = new CoronaRuntimeTask()
			{
				public void executeUsing(CoronaRuntime runtime)
				{
					final LuaState luaState = runtime.getLuaState();
					try
               {
						// Push the plugin's listener function on top of the Lua stack and take back its
						// reference ("luaFunctionReferenceKeys").
						luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.get(id));
						
						// Unreference the plugin's listener function.
						luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.remove(id));
						
						// Creates a new table that will be used for the event object table.
						luaState.newTable(0, 0);
						
						luaState.pushString("IAPGetPurchasedItems");
						luaState.setField(-2, "name");
						
						luaState.pushInteger(id);
						luaState.setField(-2, "id");
         
						int index = 1;
						luaState.newTable(0,0);
						final int luaTableStackIndex = luaState.getTop();
						for (AppItems.AppItem item : items.GetItems())
                  {
							luaState.newTable(0, 0);
							luaState.pushString(item.ID());
							luaState.setField(-2, "id");
							luaState.pushString(item.Name());
							luaState.setField(-2, "name");
							luaState.pushString(item.Description());
							luaState.setField(-2, "description");
							luaState.pushString(item.Cost());
							luaState.setField(-2, "cost");
							luaState.pushString(item.Currency());
							luaState.setField(-2, "currency");
							// Add the table to the root table.
							luaState.rawSet(luaTableStackIndex, index);
							index++;
						}
						luaState.setField(-2, "data");
						
						// Make the call to the Lua listener function.
						luaState.call(1, 0);
					} 
					catch (Exception ex)
               {
						ex.printStackTrace();
               }
				}
			};
			fCoronaRuntimeTaskDispatcher.send(task);
		}
		@Override
		public void InAppPurchase_PurchaseItem_Response(final boolean response, final int id) 
		{
			CoronaRuntimeTask task = new CoronaRuntimeTask()
			{
				public void executeUsing(CoronaRuntime runtime)
				{
					final LuaState luaState = runtime.getLuaState();
					try
               {
						// Push the plugin's listener function on top of the Lua stack and take back its
						// reference ("luaFunctionReferenceKeys").
						luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.get(id));
						
						// Unreference the plugin's listener function.
						luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.remove(id));
						
						// Creates a new table that will be used for the event object table.
						luaState.newTable(0, 0);
						
						luaState.pushString("IAPPurchaseItem");
						luaState.setField(-2, "name");
						
						luaState.pushBoolean(response);
						luaState.setField(-2, "response");
						
						luaState.pushInteger(id);
						luaState.setField(-2, "id");
						
						// Make the call to the Lua listener function.
						luaState.call(1, 0);
					} 
					catch (Exception ex)
               {
						ex.printStackTrace();
               }
				}
			};
			fCoronaRuntimeTaskDispatcher.send(task);
		}
		@Override
		public void InAppPurchase_GetPurchasedItemURL_Response(final String url, final int id) 
		{
			CoronaRuntimeTask task = new CoronaRuntimeTask()
			{
				public void executeUsing(CoronaRuntime runtime)
				{
					final LuaState luaState = runtime.getLuaState();
					try
               {
						// Push the plugin's listener function on top of the Lua stack and take back its
						// reference ("luaFunctionReferenceKeys").
						luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.get(id));
						
						// Unreference the plugin's listener function.
						luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.remove(id));
						
						// Creates a new table that will be used for the event object table.
						luaState.newTable(0, 0);
						
						luaState.pushString("IAPGetPurchasedItemURL");
						luaState.setField(-2, "name");
						
						luaState.pushString(url);
						luaState.setField(-2, "url");
						
						luaState.pushInteger(id);
						luaState.setField(-2, "id");
						
						// Make the call to the Lua listener function.
						luaState.call(1, 0);
					} 
					catch (Exception ex)
               {
						ex.printStackTrace();
               }
				}
			};
			fCoronaRuntimeTaskDispatcher.send(task);
		}
		
		@Override
		public void LeaderBoard_GetTop50_Response(final LeaderboardData data, final int id) 
		{
			CoronaRuntimeTask task = new CoronaRuntimeTask()
			{
				public void executeUsing(CoronaRuntime runtime)
				{
					final LuaState luaState = runtime.getLuaState();
					try
               {
						// Push the plugin's listener function on top of the Lua stack and take back its
						// reference ("luaFunctionReferenceKeys").
						luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.get(id));
						
						// Unreference the plugin's listener function.
						luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.remove(id));
						
						// Creates a new table that will be used for the event object table.
						luaState.newTable(0, 0);
						
						luaState.pushString("LBGetTop50");
						luaState.setField(-2, "name");
						
						luaState.pushInteger(id);
						luaState.setField(-2, "id");
                  
						int index = 1;
						luaState.newTable(0,0);
						final int luaTableStackIndex = luaState.getTop();
						for (LeaderboardData.Entry item : data.GetEntries()) 
						{
							luaState.newTable(0, 0);
							luaState.pushInteger(item.AvatarID());
							luaState.setField(-2, "avatarID");
							luaState.pushString(item.Name());
							luaState.setField(-2, "name");
							luaState.pushInteger(item.Score());
							luaState.setField(-2, "score");
							luaState.pushInteger(item.Position());
							luaState.setField(-2, "position");
                     // Add the table to the root table.
							luaState.rawSet(luaTableStackIndex, index);
							index++;
						}
						luaState.setField(-2, "data");
						
						// Make the call to the Lua listener function.
						luaState.call(1, 0);
					} 
					catch (Exception ex)
               {
						ex.printStackTrace();
               }
				}
			};
			fCoronaRuntimeTaskDispatcher.send(task);
		}
		@Override
		public void LeaderBoard_GetRange_Response(final LeaderboardData data, final int id) 
		{
			CoronaRuntimeTask task = new CoronaRuntimeTask()
			{
				public void executeUsing(CoronaRuntime runtime)
				{
					final LuaState luaState = runtime.getLuaState();
					try
               {
						// Push the plugin's listener function on top of the Lua stack and take back its
						// reference ("luaFunctionReferenceKeys").
						luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.get(id));
						
						// Unreference the plugin's listener function.
						luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.remove(id));
						
						// Creates a new table that will be used for the event object table.
						luaState.newTable(0, 0);
						
						luaState.pushString("LBGetRange");
						luaState.setField(-2, "name");
						
						luaState.pushInteger(id);
						luaState.setField(-2, "id");
                  
						int index = 1;
						luaState.newTable(0,0);
						final int luaTableStackIndex = luaState.getTop();
						for (LeaderboardData.Entry item : data.GetEntries()) 
						{
							luaState.newTable(0, 0);
							luaState.pushInteger(item.AvatarID());
							luaState.setField(-2, "avatarID");
							luaState.pushString(item.Name());
							luaState.setField(-2, "name");
							luaState.pushInteger(item.Score());
							luaState.setField(-2, "score");
							luaState.pushInteger(item.Position());
							luaState.setField(-2, "position");
                     // Add the table to the root table.
							luaState.rawSet(luaTableStackIndex, index);
							index++;
						}
						luaState.setField(-2, "data");
						
						// Make the call to the Lua listener function.
						luaState.call(1, 0);
					} 
					catch (Exception ex)
               {
						ex.printStackTrace();
               }
				}
			};
			fCoronaRuntimeTaskDispatcher.send(task);
		}
		@Override
		public void LeaderBoard_GetNearest_Response(final LeaderboardData data, final int id) 
		{
			CoronaRuntimeTask task = new CoronaRuntimeTask()
			{
				public void executeUsing(CoronaRuntime runtime)
				{
					final LuaState luaState = runtime.getLuaState();
					try
               {
						// Push the plugin's listener function on top of the Lua stack and take back its
						// reference ("luaFunctionReferenceKeys").
						luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.get(id));
						
						// Unreference the plugin's listener function.
						luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.remove(id));
						
						// Creates a new table that will be used for the event object table.
						luaState.newTable(0, 0);
						
						luaState.pushString("LBGetNearest");
						luaState.setField(-2, "name");
						
						luaState.pushInteger(id);
						luaState.setField(-2, "id");
                  
						int index = 1;
						luaState.newTable(0,0);
						final int luaTableStackIndex = luaState.getTop();
						for (LeaderboardData.Entry item : data.GetEntries()) 
						{
							luaState.newTable(0, 0);
							luaState.pushInteger(item.AvatarID());
							luaState.setField(-2, "avatarID");
							luaState.pushString(item.Name());
							luaState.setField(-2, "name");
							luaState.pushInteger(item.Score());
							luaState.setField(-2, "score");
							luaState.pushInteger(item.Position());
							luaState.setField(-2, "position");
                     // Add the table to the root table.
							luaState.rawSet(luaTableStackIndex, index);
							index++;
						}
						luaState.setField(-2, "data");
						
						// Make the call to the Lua listener function.
						luaState.call(1, 0);
					} 
					catch (Exception ex)
               {
						ex.printStackTrace();
               }
				}
			};
			fCoronaRuntimeTaskDispatcher.send(task);
		}
		@Override
		public void LeaderBoard_SaveScore_Response(final int id) 
		{
			CoronaRuntimeTask task = new CoronaRuntimeTask()
			{
				public void executeUsing(CoronaRuntime runtime)
				{
					final LuaState luaState = runtime.getLuaState();
					try
               {
						// Push the plugin's listener function on top of the Lua stack and take back its
						// reference ("luaFunctionReferenceKeys").
						luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.get(id));
						
						// Unreference the plugin's listener function.
						luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.remove(id));
						
						// Creates a new table that will be used for the event object table.
						luaState.newTable(0, 0);
						
						luaState.pushString("LBSaveScore");
						luaState.setField(-2, "name");
						
						luaState.pushInteger(id);
						luaState.setField(-2, "id");
						
						// Make the call to the Lua listener function.
						luaState.call(1, 0);
					} 
					catch (Exception ex)
               {
						ex.printStackTrace();
               }
				}
			};
			fCoronaRuntimeTaskDispatcher.send(task);
		}
		@Override
		public void Game_SaveState_Response(final int id) 
		{
			CoronaRuntimeTask task = new CoronaRuntimeTask()
			{
				public void executeUsing(CoronaRuntime runtime)
				{
					final LuaState luaState = runtime.getLuaState();
					try
               {
						// Push the plugin's listener function on top of the Lua stack and take back its
						// reference ("luaFunctionReferenceKeys").
						luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.get(id));
						
						// Unreference the plugin's listener function.
						luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.remove(id));
						
						// Creates a new table that will be used for the event object table.
						luaState.newTable(0, 0);
						
						luaState.pushString("SaveState");
						luaState.setField(-2, "name");
						
						luaState.pushInteger(id);
						luaState.setField(-2, "id");
						
						// Make the call to the Lua listener function.
						luaState.call(1, 0);
					} 
					catch (Exception ex)
               {
						ex.printStackTrace();
               }
				}
			};
			fCoronaRuntimeTaskDispatcher.send(task);
		}

		@Override
		public void Game_LoadState_Response(final InputStream input, final int id)
		{
			// A null stream is reported as an error event rather than as a LoadState event with
			// empty input.
			if(input == null)
			{
				CoronaRuntimeTask task = new CoronaRuntimeTask()
				{
					public void executeUsing(CoronaRuntime runtime)
					{
						final LuaState luaState = runtime.getLuaState();
						try
               	{
							// Push the plugin's listener function on top of the Lua stack and take back its
							// reference ("luaFunctionReferenceKeys").
							luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.get(id));
							
							// Unreference the plugin's listener function.
							luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.remove(id));
							
							// Creates a new table that will be used for the event object table.
							luaState.newTable(0, 0);
							
							luaState.pushBoolean(true);
							luaState.setField(-2, "isError");
							// This name matches the error names used in DatabaseRequestFailed
							// ("Game_LoadState"), not the success name "LoadState". Listeners
							// should check isError rather than compare names.
							luaState.pushString("Game_LoadState");
							luaState.setField(-2, "name");
                     luaState.pushString("No state found");
                     luaState.setField(-2, "message");
                     luaState.pushInteger(id);
                     luaState.setField(-2, "id");
							
							luaState.call(1, 0);
						}
						catch (Exception ex)
               	{
							ex.printStackTrace();
               	}
					}
				};
				fCoronaRuntimeTaskDispatcher.send(task);
			}
			else
			{
				// "\\A" as delimiter makes the scanner return the whole stream as one token.
				Scanner scanner = new Scanner(input).useDelimiter("\\A");
				// The whole stream is read on the calling thread, before the task is queued. An
				// empty stream gives an empty string.
				final String result = scanner.hasNext() ? scanner.next() : "";
				CoronaRuntimeTask task = new CoronaRuntimeTask()
				{
					public void executeUsing(CoronaRuntime runtime)
					{
						final LuaState luaState = runtime.getLuaState();
						try
               	{
							// Push the plugin's listener function on top of the Lua stack and take back its
							// reference ("luaFunctionReferenceKeys").
							luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.get(id));
							
							// Unreference the plugin's listener function.
							luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.remove(id));
							
							// Creates a new table that will be used for the event object table.
							luaState.newTable(0, 0);
							
							luaState.pushString("LoadState");
							luaState.setField(-2, "name");
                     // The saved state comes back as a string. SaveState stored it as the bytes of
                     // a string, so it round-trips as text.
                     luaState.pushString(result);
                     luaState.setField(-2, "input");
							luaState.pushInteger(id);
							luaState.setField(-2, "id");
							
							luaState.call(1, 0);
						}
						catch (Exception ex)
               	{
							ex.printStackTrace();
               	}
					}
				};
				fCoronaRuntimeTaskDispatcher.send(task);
			}
		}
		@Override
		public void Achievement_GetAllAchievements_Response(final Achievements achievements, final int id) 
		{
			CoronaRuntimeTask task = new CoronaRuntimeTask()
			{
				public void executeUsing(CoronaRuntime runtime)
				{
					final LuaState luaState = runtime.getLuaState();
					try
               {
						// Push the plugin's listener function on top of the Lua stack and take back its
						// reference ("luaFunctionReferenceKeys").
						luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.get(id));
						
						// Unreference the plugin's listener function.
						luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.remove(id));
						
						// Creates a new table that will be used for the event object table.
						luaState.newTable(0, 0);
						
						luaState.pushString("GetAllAchievements");
						luaState.setField(-2, "name");
						
						luaState.pushInteger(id);
						luaState.setField(-2, "id");
                  
						int index = 1;
						luaState.newTable(0, 0);
						final int luaTableStackIndex = luaState.getTop();
						for(Achievements.Item item : achievements.GetItems())
						{
							luaState.newTable(0, 0);
						
         				// Achievement ids go to Lua as integers. SetAchievementComplete instead
         				// takes its achievementID as a string read from the request table.
         				luaState.pushInteger(item.ID());
         				luaState.setField(-2, "id");
         				luaState.pushString(item.Name());
         				luaState.setField(-2, "name");
         				luaState.pushString(item.Description());
         				luaState.setField(-2, "description");
         				luaState.pushString(item.Type());
         				luaState.setField(-2, "type");
         				luaState.pushString(item.FileName());
         				luaState.setField(-2, "fileName");
         				luaState.pushString(item.FileURL());
         				luaState.setField(-2, "fileUrl");
         				luaState.pushBoolean(item.isCurrentUserOwner());
         				// The Lua field is named "completed" but carries isCurrentUserOwner().
         				luaState.setField(-2, "completed");
         				luaState.pushInteger(item.XPValue());
         				luaState.setField(-2, "xpValue");
         				luaState.rawSet(luaTableStackIndex, index);
         				index++;
						}
						luaState.setField(-2, "data");
						// index has been advanced once past the last key. For example, 3
						// achievements leave index at 4, so count is 3. With no achievements,
						// count is 0 and data is an empty table.
						luaState.pushInteger(index - 1);
						luaState.setField(-2, "count");
						
						// Make the call to the Lua listener function.
						luaState.call(1, 0);
					}
					catch (Exception ex)
               {
						ex.printStackTrace();
               }
				}
			};
			fCoronaRuntimeTaskDispatcher.send(task);
		}
		@Override
		public void Achievement_SetAchievementComplete_Response(final int id) 
		{
			CoronaRuntimeTask task = new CoronaRuntimeTask()
			{
				public void executeUsing(CoronaRuntime runtime)
				{
					final LuaState luaState = runtime.getLuaState();
					try
               {
						// Push the plugin's listener function on top of the Lua stack and take back its
						// reference ("luaFunctionReferenceKeys").
						luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.get(id));
						
						// Unreference the plugin's listener function.
						luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.remove(id));
						
						// Creates a new table that will be used for the event object table.
						luaState.newTable(0, 0);
						
						luaState.pushString("SetAchievementComplete");
						luaState.setField(-2, "name");
						
						luaState.pushInteger(id);
						luaState.setField(-2, "id");
						
						// Make the call to the Lua listener function.
						luaState.call(1, 0);
					} 
					catch (Exception ex)
               {
						ex.printStackTrace();
               }
				}
			};
			fCoronaRuntimeTaskDispatcher.send(task);
		}
		@Override
		public void Analytics_GameEvent_Response(final int id) 
		{
			CoronaRuntimeTask task = new CoronaRuntimeTask()
			{
				public void executeUsing(CoronaRuntime runtime)
				{
					final LuaState luaState = runtime.getLuaState();
					try
               {
						// Push the plugin's listener function on top of the Lua stack and take back its
						// reference ("luaFunctionReferenceKeys").
						luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.get(id));
						
						// Unreference the plugin's listener function.
						luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.remove(id));
						
						// Creates a new table that will be used for the event object table.
						luaState.newTable(0, 0);
						
						luaState.pushString("AnalyticsGameEvent");
						luaState.setField(-2, "name");
						
						luaState.pushInteger(id);
						luaState.setField(-2, "id");
						
						// Make the call to the Lua listener function.
						luaState.call(1, 0);
					} 
					catch (Exception ex)
               {
						ex.printStackTrace();
               }
				}
			};
			fCoronaRuntimeTaskDispatcher.send(task);
		}
		@Override
		public void DatabaseRequestFailed(DatabaseInterfaceService.Request request, final String message, final String extra, final int id) 
		{
			// These names are the service's request names, which differ from the success event
			// names (for example "LeaderBoard_GetTop50" versus "LBGetTop50"). A request not listed
			// here is reported as "unknown".
			String errType = "unknown";
			switch(request)
			{
				case LeaderBoard_GetTop50:
					errType = "LeaderBoard_GetTop50";
				break;
				case LeaderBoard_GetRange:
					errType = "LeaderBoard_GetRange";
				break;
				case LeaderBoard_GetNearest:
					errType = "LeaderBoard_GetNearest";
				break;
				case LeaderBoard_SaveScore:
					errType = "LeaderBoard_SaveScore";
				break;
				case Game_SaveState:
					errType = "Game_SaveState";
				break;
				case Game_LoadState:
					errType = "Game_LoadState";
				break;
				case Achievement_GetAllAchievements:
					errType = "Achievement_GetAllAchievements";
				break;
				case Achievement_SetAchievementComplete:
					errType = "Achievement_SetAchievementComplete";
				break;
				case Analytics_GameEvent:
					errType = "Analytics_GameEvent";
				break;
				case InAppPurchase_GetPurchasedItems:
					errType = "InAppPurchase_GetPurchasedItems";
				break;
				case InAppPurchase_GetItemsForPurchase:
					errType = "InAppPurchase_GetItemsForPurchase";
				break;
				case InAppPurchase_PurchaseItem:
					errType = "InAppPurchase_PurchaseItem";
				break;
				case InAppPurchase_GetPurchasedItemURL:
					errType = "InAppPurchase_GetPurchasedItemURL";
				break;
				default:
				break;
			}
			
			final String finalErrType = errType;
			CoronaRuntimeTask task = new CoronaRuntimeTask()
			{
				public void executeUsing(CoronaRuntime runtime)
				{
					final LuaState luaState = runtime.getLuaState();
					try
               {
						// Push the plugin's listener function on top of the Lua stack and take back its
						// reference ("luaFunctionReferenceKeys").
						luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.get(id));
						
						// Unreference the plugin's listener function.
						luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.remove(id));
						
						// Creates a new table that will be used for the event object table.
						luaState.newTable(0, 0);
						
						// isError is only ever set to true. Success events leave it nil, so a
						// listener can test it directly.
						luaState.pushBoolean(true);
						luaState.setField(-2, "isError");
						luaState.pushString(finalErrType);
						luaState.setField(-2, "name");
                  luaState.pushString(message);
                  luaState.setField(-2, "message");
                  luaState.pushInteger(id);
                  luaState.setField(-2, "id");
						
						// Make the call to the Lua listener function.
						luaState.call(1, 0);
					} 
					catch (Exception ex)
               {
						ex.printStackTrace();
               }
				}
			};
			fCoronaRuntimeTaskDispatcher.send(task);
		}
	}
	
	/**
	 * Nested class to handle responses from our Download Service
	 *
	 */
	public class DownloadResponse implements DownloadService.IDownloadResponse
	{
		/**
		 * Download events carry no request id. The url is the only way for a listener to tell
		 * concurrent downloads apart.
		 */
		@Override
		public void DownloadFailed(final String url, final String message, final String misc)
		{
			CoronaRuntimeTask task = new CoronaRuntimeTask()
			{
				public void executeUsing(CoronaRuntime runtime)
				{
					final LuaState luaState = runtime.getLuaState();
					try
               {
						// Push the plugin's listener function on top of the Lua stack and take back its
						// reference ("luaFunctionReferenceKeys").
						luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.get(url));
						
						// Unreference the plugin's listener function.
						luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.remove(url));
						
						// Creates a new table that will be used for the event object table.
						luaState.newTable(0, 0);
						
						luaState.pushString("DownloadFailed");
						luaState.setField(-2, "name");
						luaState.pushString(url);
						luaState.setField(-2, "url");
                  luaState.pushString(message);
                  luaState.setField(-2, "message");
                  luaState.pushString(misc);
                  luaState.setField(-2, "misc");
                  
						// Make the call to the Lua listener function.
						luaState.call(1, 0);
					} 
					catch (Exception ex)
               {
						ex.printStackTrace();
               }
				}
			};
			fCoronaRuntimeTaskDispatcher.send(task);
		}

		/**
		 * This is sent once per progress report. It fetches the listener but keeps its reference,
		 * which only the final DownloadSuccess or DownloadFailed releases.
		 */
		@Override
		public void DownloadProgress(final String url, final int progress)
		{
			CoronaRuntimeTask task = new CoronaRuntimeTask()
			{
				public void executeUsing(CoronaRuntime runtime)
				{
					final LuaState luaState = runtime.getLuaState();
					try
               {
						// Push the plugin's listener function on top of the Lua stack.
						luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.get(url));
						
						// Creates a new table that will be used for the event object table.
						luaState.newTable(0, 0);
						
						luaState.pushString("DownloadProgress");
						luaState.setField(-2, "name");
						luaState.pushString(url);
						luaState.setField(-2, "url");
						luaState.pushInteger(progress);
						luaState.setField(-2, "progress");
						
						// Make the call to the Lua listener function.
						luaState.call(1, 0);
					} 
					catch (Exception ex)
               {
						ex.printStackTrace();
               }
				}
			};
			fCoronaRuntimeTaskDispatcher.send(task);
			
		}

		@Override
		public void DownloadSuccess(final String url, final String destination)
		{
			CoronaRuntimeTask task = new CoronaRuntimeTask()
			{
				public void executeUsing(CoronaRuntime runtime)
				{
					final LuaState luaState = runtime.getLuaState();
					try
               {
						// Push the plugin's listener function on top of the Lua stack and take back its
						// reference ("luaFunctionReferenceKeys").
						luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.get(url));
						
						// Unreference the plugin's listener function.
						luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKeys.remove(url));
						
						// Creates a new table that will be used for the event object table.
						luaState.newTable(0, 0);
						
						luaState.pushString("DownloadSuccess");
						luaState.setField(-2, "name");
						luaState.pushString(url);
						luaState.setField(-2, "url");
						luaState.pushString(destination);
						luaState.setField(-2, "destination");
						
						// Make the call to the Lua listener function.
						luaState.call(1, 0);
					}
					catch (Exception ex)
               {
						ex.printStackTrace();
               }
				}
			};
			fCoronaRuntimeTaskDispatcher.send(task);
		}
	}

	/**
	 * Posts an event on the Android main UI thread.
	 * @param runnable Set the runnable object to execute on the UI thread. Cannot be null.
	 * @return Returns true if the runable object was successfully posted to the UI thread's event queue.
	 */
	private boolean postOnUiThread(Runnable runnable) {
		boolean wasPosted = false;
		
		if (runnable != null) {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			Handler handler = activity.getHandler();
			if (handler != null) {
				wasPosted = handler.post(runnable);
			}
		}
		
		return wasPosted;
	}
}
