/*
 * Names the frame consumers; FrameBuffer keeps ready flags only for LANE, VEHICLE_D and VEHICLE_T.
 */
package com.ellaza.hamster.core;

enum DetectorType {

	LANE, VEHICLE_D, VEHICLE_T, PVS
}
