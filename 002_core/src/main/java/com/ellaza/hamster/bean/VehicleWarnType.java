package com.ellaza.hamster.bean;

/**
 * 车辆警告级别; the overlays switch on the ordinal.
 */
public enum VehicleWarnType {

	BLUE, YELLOW, RED
}
