/*
 * Describes one paired device as a mutable record: an id byte array and model code, or a MAC
 * address and name, depending on which constructor is used. It also holds two optional 16-byte
 * keys, stream settings and a connection state taken from the STATE_ constants. Both constructors
 * start the device with unknown sampling rate and stream length (-1) and in STATE_OFF.
 */
package com.velneren.algorithm.types;

public class Device
{
    public static final int MODEL_20_1 = 1;
	public static final int MODEL_20_3 = 2;
	public static final int MODEL_20_3_HI = 3;
	public static final int MODEL_20_2_HI = 4;

	public static final int STATE_ON = 1;
	public static final int STATE_OFF = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_CONNECTING = 4;
	
	private byte[] id;
	private int model;
	private String macAddr;
	
	private byte[] key;
	private byte[] keyPair;
	
	/**
	 * Stays -1 until setSps is called, so readers can tell that no rate is known yet.
	 */
	private int sps; // sps of ECG
	private int streamLen;
	private String name;
	private int state;


	/**
	 * Leaves macAddr and name null. The other constructor leaves id null and model 0, so only half
	 * of the identity fields are filled by either path.
	 */
	public Device(byte[] id, int model)
	{
		this.id = id;
		this.model = model;
        sps = -1;
        streamLen = -1;
        state = STATE_OFF;
	}

	public Device(String macAddr, String name)
	{
		this.macAddr = macAddr;
		this.name = name;
        sps = -1;
        streamLen = -1;
        state = STATE_OFF;
	}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }

    public int getStreamLen() {
        return streamLen;
    }

    public void setStreamLen(int streamLen) {
        this.streamLen = streamLen;
    }

    public byte[] getId() {
        return id;
    }

    public int getSps() {
        return sps;
    }

    public void setId(byte[] id) {
        this.id = id;
    }

    public void setSps(int sps) {
        this.sps = sps;
    }

    public int getModel() {
        return model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public byte[] getKey() {
        return key;
    }

    /**
     * Stores the key only when it is exactly 16 bytes long. Any other length is ignored without
     * error, and the previous key stays in place. A null argument throws NullPointerException when
     * its length is read.
     */
    public void setKey(byte[] key) {
        if (key.length == 16)
            this.key = key;
    }

    public byte[] getKeyPair() {
        return keyPair;
    }

    /**
     * Same 16-byte rule as setKey: other lengths leave the stored pair unchanged.
     */
    public void setKeyPair(byte[] keyPair) {
        if (keyPair.length == 16)
            this.keyPair = keyPair;
    }

    /**
     * Arrays use identity hashing, so two devices get the same hash from this only when they hold
     * the same id array instance, not merely equal bytes.
     */
    @Override
	public int hashCode()
	{
		return id.hashCode();
	}
}
