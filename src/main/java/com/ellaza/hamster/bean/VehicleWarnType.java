/*
 * Three warning levels a vehicle can carry, declared BLUE, YELLOW, RED.
 */
package com.ellaza.hamster.bean;

/**
 * 车辆警告级别
 */
public enum VehicleWarnType {

	BLUE, YELLOW, RED
}
