/*
 * Keeps the per-user session state that connection and streaming code reads and updates: the
 * user's id and key, bound and connected devices, and two connection state machines (FESTATE_ and
 * APPSTATE_ codes). It also holds timestamps of the last login, connect, registration ack and
 * incoming messages, which can be compared with the DEFAULT_INT_ intervals, plus stream timing
 * anchors and the latest three ECG values. Time and stamp fields use -1 to mean "not yet
 * recorded". Only the message timestamps and the reset flag are atomics, so they alone are built
 * for reading and writing across threads without extra locking.
 */
package com.velneren.algorithm.types;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class User
{

	public static final int FESTATE_DISABLED = 1;
	public static final int FESTATE_DISCONNECTED = 2;
	public static final int FESTATE_DISCONNECTING = 3;
	public static final int FESTATE_CONNECTING = 4;
	public static final int FESTATE_CONNECTED = 5;
	public static final int FESTATE_REGISTERED = 6;
	public static final int APPSTATE_DISABLED = 1;
	public static final int APPSTATE_DISCONNECTED = 2;
	public static final int APPSTATE_DISCONNECTING = 3;
	public static final int APPSTATE_CONNECTING = 4;
	public static final int APPSTATE_CONNECTED = 5;
	public static final int APPSTATE_LOGIN = 6;

	/**
	 * Each interval pairs with the timeLast field of the same event. These constants are exposed
	 * but are not used inside this class.
	 */
	public static final long DEFAULT_INT_LOGIN = 2000;
	public static final long DEFAULT_INT_CONNECT_SERVER = 2000;
	public static final long DEFAULT_INT_CONNECT_FE = 2000;
	public static final long DEFAULT_INT_REGACK = 1000;
	public static final long DEFAULT_INT_FEMSG = 4000;
	public static final long DEFAULT_INT_APPMSG = 10000;

	private int feState;
	private int appState;

	private byte[] id;
	private byte[] key;
	/**
	 * Device map keyed by string and a separate set of BLE address strings. Both start null and
	 * must be set before their getters are dereferenced.
	 */
	private Map<String, Device> boundedDevices;
	private Set<String> bounedDevicesBleAddr;
	private Device prevDevice;
	private Device connectedDevice;
	private String connectedDeviceBleAddr;
	/**
	 * Starts false; it is not reset here when connectedDevice changes, so callers keep the two in
	 * step.
	 */
	private boolean isConnectedDeviceRegistered;

	/**
	 * Stream clock anchors: an initial time, plus the previous stream stamp (int) paired with the
	 * time it arrived. All start at -1 until the first sample sets them.
	 */
	private long timeStreamInit;
	private int stampStreamPrev;
	private long timeStreamPrev;

	private boolean isTimeInit;
	/**
	 * Atomic so that one thread can raise a reset request and another can observe it without
	 * synchronisation.
	 */
	private AtomicBoolean isDevReset;

	private long timeLastLogin;
	private long timeLastConnectServer;
	private long timeLastConnectFe;
	private long timeLastRegAck;
	/**
	 * Atomic holders so that the last-message times can be refreshed from a receive thread while
	 * another thread checks them against DEFAULT_INT_FEMSG or DEFAULT_INT_APPMSG.
	 */
	private AtomicLong timeLastFeMessage;
	private AtomicLong timeLastAppMessage;

	/**
	 * Fixed at three slots, filled in order by setLastEcgVal, and zero until first set.
	 */
	private int[] lastEcgVal = new int[3];

	/**
	 * Starts both state machines in their DISCONNECTED state and leaves identity, keys and device
	 * collections null.
	 */
	public User()
	{
		id = null;
		key = null;
		boundedDevices = null;
		bounedDevicesBleAddr = null;
		prevDevice = null;
		connectedDevice = null;
		connectedDeviceBleAddr = null;
		isConnectedDeviceRegistered = false;
		feState = FESTATE_DISCONNECTED;
		appState = APPSTATE_DISCONNECTED;

		// stream
		timeStreamInit = -1;
		stampStreamPrev = -1;
		timeStreamPrev = -1;
		isTimeInit = false;

		// times of last events
		timeLastLogin = -1;
		timeLastConnectServer = -1;
		timeLastConnectFe = -1;
		timeLastRegAck = -1;
        timeLastFeMessage = new AtomicLong();
        timeLastFeMessage.set(-1);
        timeLastAppMessage = new AtomicLong();
        timeLastAppMessage.set(-1);

        isDevReset = new AtomicBoolean();
        isDevReset.set(false);
    }

	public boolean getIsDevReset() {
		return isDevReset.get();
	}

	public void setIsDevReset(boolean isDevReset) {
		this.isDevReset.set(isDevReset);
	}

	public Device getPrevDevice() {
		return prevDevice;
	}

	public void setPrevDevice(Device prevDevice) {
		this.prevDevice = prevDevice;
	}

	public boolean isTimeInit()
	{
		return isTimeInit;
	}

	public void setIsTimeInit(boolean isTimeInit)
	{
		this.isTimeInit = isTimeInit;
	}

	public long getTimeStreamInit()
	{
		return timeStreamInit;
	}

	public void setTimeStreamInit(long timeStreamInit)
	{
		this.timeStreamInit = timeStreamInit;
	}

	public int getStampStreamPrev()
	{
		return stampStreamPrev;
	}

	public void setStampStreamPrev(int stampStreamPrev)
	{
		this.stampStreamPrev = stampStreamPrev;
	}

	public long getTimeStreamPrev()
	{
		return timeStreamPrev;
	}

	public void setTimeStreamPrev(long timeStreamPrev)
	{
		this.timeStreamPrev = timeStreamPrev;
	}

	public int getFeState()
	{
		return feState;
	}

	public void setFeState(int feState)
	{
		this.feState = feState;
	}

	public int getAppState()
	{
		return appState;
	}

	public void setAppState(int appState)
	{
		this.appState = appState;
	}

	public byte[] getId()
	{
		return id;
	}

	public void setId(byte[] id)
	{
		this.id = id;
	}

	public byte[] getKey()
	{
		return key;
	}

	public void setKey(byte[] key)
	{
		this.key = key;
	}

	public Map<String, Device> getBoundedDevices()
	{
		return boundedDevices;
	}

	public void setBoundedDevices(Map<String, Device> boundedDevices)
	{
		this.boundedDevices = boundedDevices;
	}

	public Set<String> getBounedDevicesBleAddr()
	{
		return bounedDevicesBleAddr;
	}

	public void setBounedDevicesBleAddr(Set<String> bounedDevicesBleAddr)
	{
		this.bounedDevicesBleAddr = bounedDevicesBleAddr;
	}

	public Device getConnectedDevice()
	{
		return connectedDevice;
	}

	public void setConnectedDevice(Device connectedDevice)
	{
		this.connectedDevice = connectedDevice;
	}

	public String getConnectedDeviceBleAddr()
	{
		return connectedDeviceBleAddr;
	}

	public void setConnectedDeviceBleAddr(String connectedDeviceBleAddr)
	{
		this.connectedDeviceBleAddr = connectedDeviceBleAddr;
	}

	public boolean isConnectedDeviceRegistered()
	{
		return isConnectedDeviceRegistered;
	}

	public void setIsConnectedDeviceRegistered(boolean isConnectedDeviceRegistered)
	{
		this.isConnectedDeviceRegistered = isConnectedDeviceRegistered;
	}

	public long getTimeLastLogin()
	{
		return timeLastLogin;
	}

	public void setTimeLastLogin(long timeLastLogin)
	{
		this.timeLastLogin = timeLastLogin;
	}

	public long getTimeLastConnectServer()
	{
		return timeLastConnectServer;
	}

	public void setTimeLastConnectServer(long timeLastConnectServer)
	{
		this.timeLastConnectServer = timeLastConnectServer;
	}

	public long getTimeLastConnectFe()
	{
		return timeLastConnectFe;
	}

	public void setTimeLastConnectFe(long timeLastConnectFe)
	{
		this.timeLastConnectFe = timeLastConnectFe;
	}

	public long getTimeLastRegAck()
	{
		return timeLastRegAck;
	}

	public void setTimeLastRegAck(long timeLastRegAck)
	{
		this.timeLastRegAck = timeLastRegAck;
	}

	public long getTimeLastFeMessage()
	{
		return timeLastFeMessage.get();
	}

	public void setTimeLastFeMessage(long timeLastFeMessage)
	{
		this.timeLastFeMessage.set(timeLastFeMessage);
	}

	public long getTimeLastAppMessage()
	{
		return timeLastAppMessage.get();
	}

	public void setTimeLastAppMessage(long timeLastAppMessage)
	{
		this.timeLastAppMessage.set(timeLastAppMessage);
	}

	/**
	 * Returns the internal array itself, so a caller's writes change this user's stored values.
	 */
	public int[] getLastEcgVal()
	{
		return lastEcgVal;
	}

	/**
	 * Overwrites all three slots together so readers never see one value replaced while the others
	 * remain from an older sample set, provided access is single-threaded.
	 */
	public void setLastEcgVal(int value1, int value2, int value3)
	{
		lastEcgVal[0] = value1;
		lastEcgVal[1] = value2;
		lastEcgVal[2] = value3;
	}

}
