/*
 * Callback that receives a detector result and returns the value to carry on with.
 */
package com.ellaza.hamster.core;

interface ResultInterceptor {

	/**
	 * 收集检测结果
	 */
	Object intercept(Object value);
}
