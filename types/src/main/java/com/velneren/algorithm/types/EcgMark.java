/*
 * Immutable-core record of a timed event on an ECG recording: a start and stop time, a group
 * (status or physiological), a type within that group, and a numeric value. The device id and
 * device type are not part of the constructor and are attached afterwards through setters.
 */
package com.velneren.algorithm.types;

public class EcgMark
{
	/**
	 * A type code is only meaningful together with its group, because both groups reuse the codes
	 * 1 to 5.
	 */
	public static final int TYPE_GROUP_STATUS = 1;
	public static final int TYPE_GROUP_PHYSIO = 2;
	
	/* Belong to TYPE_GROUP_STATUS */
	public static final int STATUS_LOWPOWER = 1;
	public static final int STATUS_LEADOFF = 2;
	public static final int STATUS_SHORT = 3;
	public static final int STATUS_CHARGING = 4;
	public static final int STATUS_UNPLUG = 5;
	public static final int STATUS_PLUG = 6;
	
	/* Belong to TYPE_GROUP_PHYSIO */
	public static final int PHYSIO_HR = 1;
	public static final int PHYSIO_BR = 2;
	public static final int PHYSIO_NOISE = 3;
	public static final int PHYSIO_USERINPUT = 4;
	public static final int PHYSIO_ABNORMAL = 5;
	
	private long startTime;
	private long stopTime;
	private int typeGroup;
	private int type;
	/**
	 * Carries the measured amount for the type, for example a rate for PHYSIO_HR; the type fixes
	 * how it is read.
	 */
	private int value;
	/**
	 * Null until setDeviceId is called; the getter returns the stored array itself.
	 */
	private byte[] deviceId;
    private int deviceType;
	
	public EcgMark(long startTime, long stopTime, int typeGroup, int type, int value)
	{
		super();
		this.startTime = startTime;
		this.stopTime = stopTime;
		this.typeGroup = typeGroup;
		this.type = type;
		this.value = value;
	}
	
	public void setDeviceId(byte[] deviceId) {
		this.deviceId = deviceId;
	}

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }
	
	public byte[] getDeviceId() {
		return this.deviceId;
	}
	
	public int getType() {
		return type;
	}
	
	public int getTypeGroup() {
		return typeGroup;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getStopTime() {
		return stopTime;
	}

	public int getValue() {
		return value;
	}


	
}
