/*
 * Runs location tracking on a LocationProvider and answers trajectory queries against stored
 * trajectory records and their GPS points. The constructor registers the controller for location
 * and provider events, and those events reach the caller only through the TaskCallback. start and
 * stop switch the provider and a TrackLogger on and off, and start also trims the stored records
 * down to 100. queryGpsPoints dispatches on the query type to private matchers. Most of them first
 * pick records whose bounding box, padded by 10000, covers the query, then load each record's GPS
 * points from GpsStore and walk consecutive point pairs as segments. Several matchers share one
 * distance or time stepping scheme that places cloned GPS points with an interpolated sysTime.
 */
package com.tortetia.android;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both listener interfaces so that one object receives raw Location updates and
 * provider state changes, and passes them on to the TaskCallback.
 */
public class TrajectoryController implements LocationListener,
		LocationProvider.ProviderListener {
	/**
	 * Guards start and stop, so a repeated call does nothing until the opposite call has run.
	 */
	private boolean started;
	private TrackLogger logger;
	/**
	 * Only changes what onLocationChanged logs; the location is forwarded to the callback either
	 * way.
	 */
	private boolean skipGpsSave;
	private TrajectoryStore trajectoryStore;
	private GpsStore gpsStore;
	private TaskCallback callback;
	private LocationProvider locationProvider;
	/**
	 * Divisor applied to stored GPS longitude and latitude so they can be compared with query
	 * points built by multiplying degrees by 1000000.
	 */
	private static final long TEN_MAX = 10;

	/**
	 * The stores are opened with the given context, and the provider is obtained through
	 * LocationProvider.getInstance rather than created here.
	 */
	public TrajectoryController(Context context, TaskCallback callback) {
		this.logger = new TrackLogger();
		this.skipGpsSave = false;
		this.trajectoryStore = new TrajectoryStore(context);
		this.gpsStore = new GpsStore(context);
		this.callback = callback;

		// Listeners are added once, here; start and stop only start and stop the provider and
		// never add or remove these listeners.
		locationProvider = LocationProvider.getInstance(context);
		locationProvider.addLocationListener(this);
		locationProvider.addProviderListener(this);
	}

	void setSkipGpsSave(boolean skipGpsSave) {
		this.skipGpsSave = skipGpsSave;
	}

	/**
	 * A second call while started has no effect. After starting, only the last 100 records are
	 * kept: with 130 stored records, the first 30 in getRecords order are deleted one by one, and
	 * their ids are collected so that GpsStore can delete their GPS points in a single call.
	 */
	void start() {
		if (!started) {
			started = true;
			locationProvider.start();
			logInfo("start.");
			logger.start(this);

			// 只保留最近的100次轨迹
			List<TrajectoryRecord> listRecord = trajectoryStore.getRecords();
			if (listRecord.size() > 100) {
				int numberToDelete = listRecord.size() - 100;
				String[] ids = new String[numberToDelete];
				for (int i = 0; i < numberToDelete; i++) {

					TrajectoryRecord record = listRecord.get(i);
					// The id is turned into text by concatenating it with an empty string, and the
					// same text is stored in ids, so the GPS deletion targets exactly the records
					// deleted here.
					TrajectoryStore.deleteRecord("" + record.getId());
					ids[i] = "" + record.getId();
				}
				GpsStore.deleteGps(ids);
			}

		}
	}

	void log(String info) {
		logger.log(info);

	}

	/**
	 * Mirror of start: it only acts while started, and it leaves the listeners registered.
	 */
	void stop() {
		if (started) {
			started = false;
			locationProvider.stop();
			logInfo("stop.");
			logger.stop();
		}
	}

	boolean acceptRecord(long millis, long accuracy, String provider) {

		return false;
	}

	boolean isProviderAllowed(String provider) {

		return false;

	}

	/**
	 * 查询轨迹
	 * 
	 * @return 查询结果，参数为null时返回null
	 */
	List<TrajectoryData> queryGpsPoints(RouteQuery routeQuery) {
		// Only a null query returns null; an unknown type, or a query whose checks fail, returns
		// an empty list. Types 6 and 2 add one element when their checks pass, which may be an
		// empty TrajectoryData if nothing matched. Types 3, 4, 5 and 1 add zero or more elements,
		// and types 7 and 8 always add exactly one.
		if (null == routeQuery) {
			return null;
		}
		List<TrajectoryData> listResult = new ArrayList<TrajectoryData>();
		switch (routeQuery.getType()) {
		case 6:
			// 点匹配交点查询

			// 获取对应参数
			double queryLat = routeQuery.getLat();
			double queryLng = routeQuery.getLng();
			int queryBearing = routeQuery.getBearing();
			long lastExecuteTimeForMatch = routeQuery.getLastExecuteTime();
			// A negative latitude or longitude makes this query invalid, and the list stays empty.
			if (queryLat < 0 || queryLng < 0) {
				// 经纬度小于0时为非法参数
				break;
			}

			// matchPoint always returns an object, so the list gets one element even when no
			// segment passed the bearing check.
			TrajectoryData matchResultData = matchPoint(queryLat, queryLng,
					queryBearing, lastExecuteTimeForMatch);

			listResult.add(matchResultData);

			break;

		case 2:
			// 容差范围内点匹配查询
			// 获取对应参数
			double toleranceQueryLat = routeQuery.getLat();
			double toleranceQueryLng = routeQuery.getLng();
			int toleranceQueryBearing = routeQuery.getBearing();
			int tolerance = routeQuery.getTolerance();
			long lastExecuteTimeForToleranceMatch = routeQuery
					.getLastExecuteTime();
			// A negative tolerance is rejected as well, because it is used both as a distance
			// limit and as bounding-box padding.
			if (toleranceQueryLat < 0 || toleranceQueryLng < 0
					|| tolerance < 0) {
				// 当经度小于0，或纬度小于0，或者容差值小于0时，查询非法
				break;
			}

			TrajectoryData pointMatchResultData = matchPointWithTolerance(
					toleranceQueryLat, toleranceQueryLng, tolerance,
					toleranceQueryBearing, lastExecuteTimeForToleranceMatch);

			listResult.add(pointMatchResultData);

			break;
		case 3:
			// 沿路段匹配轨迹点
			List<Point> pointsForInterval = routeQuery.getPoints();
			// The query's scale is passed as intervalForQuery; matchRouteSegments returns nothing
			// when it is 0 or when fewer than two points are given.
			long intervalForQuery = routeQuery.getScale();
			long lastExecuteTimeForSegmentMatch = routeQuery
					.getLastExecuteTime();

			// Segment matching is called with metres 0, which places no samples, and without the
			// bearing check.
			if (null != pointsForInterval) {
				List<TrajectoryData> resultMatch = matchRouteSegments(
						pointsForInterval, intervalForQuery, 0,
						lastExecuteTimeForSegmentMatch, false);
				listResult.addAll(resultMatch);
			}

			break;
		case 4:
			// 容差范围内的点插值查询
			double queryLatForInterpolation = routeQuery.getLat();
			double queryLngForInterpolation = routeQuery.getLng();
			int queryBearingForInterpolation = routeQuery.getBearing();
			int toleranceForInterpolation = routeQuery.getTolerance();
			// The flags select which matched points are kept (bit 0x1 first, 0x10 last, 0x100
			// middle), while distance and interval set the sampling steps; -1 in the flags keeps
			// all points.
			int sidesForInterpolation = routeQuery.getFlags();
			int metresForInterpolation = routeQuery.getDistance();
			long timeIntervalForInterpolation = routeQuery.getInterval();
			long lastExecuteTimeForInterpolation = routeQuery
					.getLastExecuteTime();

			if (queryLatForInterpolation < 0 || queryLngForInterpolation < 0
					|| toleranceForInterpolation < 0) {
				// 当经度小于0，或纬度小于0，或者容差值小于0时，查询非法
				break;
			}
			List<TrajectoryData> resultForInterpolation = interpolateRoute(
					queryLatForInterpolation, queryLngForInterpolation,
					toleranceForInterpolation, queryBearingForInterpolation,
					sidesForInterpolation, metresForInterpolation,
					timeIntervalForInterpolation, lastExecuteTimeForInterpolation);
			listResult.addAll(resultForInterpolation);

			break;
		case 5:
			// 按时间段查询
			String startTime = routeQuery.getFromTime();
			String endTime = routeQuery.getToTime();
			long lastExecuteTimeForGPSInterval = routeQuery
					.getLastExecuteTime();
			long interval = routeQuery.getInterval();

			if (!"".equals(startTime) && !"".equals(endTime)) {
				// Because metres is fixed at 0 here, getRecordsBetween never returns its raw
				// points and places no distance samples. The result therefore holds only time
				// samples, and it is empty unless interval is positive.
				List<TrajectoryData> listResultForInterval = getRecordsBetween(
						startTime, endTime, lastExecuteTimeForGPSInterval, 0,
						interval);

				listResult.addAll(listResultForInterval);

			}

			break;
		case 1:
			// 沿路线获取轨迹点
			List<Point> points = routeQuery.getPoints();
			long lastExecuteTimeForAlong_common = routeQuery
					.getLastExecuteTime();

			// Needs route points and a non-empty index list. Each index selects a route point, so
			// an index outside points throws IndexOutOfBoundsException.
			if (null != points && null != routeQuery.getParams().getIndexes()
					&& !routeQuery.getParams().getIndexes().isEmpty()) {
				// 取出索引点
				List<Point> resultIndex = new ArrayList<Point>();
				for (Integer integer : routeQuery.getParams().getIndexes()) {
					resultIndex.add(points.get(integer));
				}

				// The same GPS point can come back more than once, for example when both direction
				// bits are set and both passes hit it.
				List<TrajectoryData> listFromNewAlongRoute = getAlongRouteGpsData(
						points, resultIndex, routeQuery.getParams().getIndexes(),
						lastExecuteTimeForAlong_common, routeQuery.getParams()
								.getDirection(), routeQuery.getQueryTime());

				// 去除重复的点
				List<String> list = new ArrayList<String>();
				for (TrajectoryData trajectoryDataInfo : listFromNewAlongRoute) {
					StringBuilder stringBuilder = new StringBuilder();
					String key = stringBuilder.append(trajectoryDataInfo.getLat())
							.append(trajectoryDataInfo.getLng())
							.append(trajectoryDataInfo.getSysTime()).toString();
					if (!list.contains(key.toString())) {

						list.add(key);
						listResult.add(trajectoryDataInfo);
					}
				}
				list.clear();
			}
			break;
		case 7:
			// 按ID查询GPS点
			long gpsId = routeQuery.getRecordId();
			TrajectoryData locationData = new TrajectoryData();
			if(gpsId != 0){
				TrajectoryData data = gpsStore.getById(gpsId);
				if(null != data){
					locationData = data;
				}
			}
			
			locationData.setSysTime(gpsId);
			listResult.add(locationData);
			break;
			
		case 8:
			// 按时间查询GPS点
			long lTime = routeQuery.getTime();
			List<TrajectoryData> lisData = new ArrayList<TrajectoryData>();
			if(lTime != 0){
				List<TrajectoryData> listData = gpsStore.queryByTime(lTime);
				if(null != listData)
				lisData.addAll(listData);
				
			}
			
			TrajectoryData data = new TrajectoryData();
			if(null != lisData){
				//取得时间与输入时间更接近的数据
				if(1 == lisData.size()){
					data = lisData.get(0);
				}
				else if(lisData.size() > 1){
					// Only the first two rows from queryByTime are compared. The row whose getTime
					// is closer to lTime wins, and the first row wins a tie. Example: lTime 1000
					// with rows at 990 and 1020 picks 990.
					TrajectoryData data1 = lisData.get(0);
					TrajectoryData data2 = lisData.get(1);
					if(Math.abs(lTime - data1.getTime()) > Math.abs(lTime - data2.getTime())){
						data = data2;
					}
					else{
						data = data1;
					}
				}
				
			}
			// Whatever was chosen, even an empty entry, has its time replaced by the requested
			// time.
			data.setTime(lTime);
			listResult.add(data);
			break;

		default:
			break;
		}

		return listResult;
	}

	/**
	 * 点轨迹匹配交点
	 * 
	 * @param queryLat
	 *            查询用纬度
	 * @param queryLng
	 *            查询用经度
	 * @param queryBearing
	 *            角度，-1表示不比较角度
	 * @param lastExecuteTime
	 *            轨迹查询用时间
	 * @return 查询结果
	 */
	private TrajectoryData matchPoint(double queryLat, double queryLng,
			int queryBearing, long lastExecuteTime) {
		// Projects the query point onto each segment of each nearby record and keeps the
		// projection closest to the query whose segment bearing is within 15 of queryBearing. The
		// result carries the projected coordinates and an interpolated sysTime. When nothing
		// qualifies, the result is the empty TrajectoryData created here.
		TrajectoryData trajectoryData = new TrajectoryData();

		Point fromPoint = new Point();
		Point toPoint = new Point();
		Point middlePoint = new Point(0, 0);
		// Query coordinates are scaled by 1000000 for segment geometry, but below they are scaled
		// by 10000000 for the bounding-box test against the record bounds.
		Point queryPoint = new Point((int) (queryLng * 1000000),
				(int) (queryLat * 1000000));

		// 设置保存 点 和 直线间最小距离的临时变量
		int calcDistance = 0;
		// 设置查询匹配范围
		int tempDifference = 10000;

		// 查询对应点的gps数据
		List<TrajectoryRecord> listRecord = trajectoryStore
				.getRecords(lastExecuteTime);

		// 查询用纬度
		long queryLatTemp = (long) (queryLat * 10000000);
		// 查询用经度
		long queryLngTemp = (long) (queryLng * 10000000);
		// A record is searched only if the query lies inside its bounding box widened by 10000 on
		// each side. Records come from getRecords(lastExecuteTime) and are checked in that order.
		for (int i = 0, m = listRecord.size(); i < m; i++) {

			TrajectoryRecord trajectoryRecordTemp = listRecord.get(i);
			// 获取当前轨迹点号
			long id = trajectoryRecordTemp.getId();
			// 获取地图范围
			long maxLat = trajectoryRecordTemp.getMaxLat();
			long maxLng = trajectoryRecordTemp.getMaxLng();
			long minLat = trajectoryRecordTemp.getMinLat();
			long minLng = trajectoryRecordTemp.getMinLng();

			// 如果找到对应范围
			if ((queryLatTemp <= (maxLat + tempDifference))
					&& (queryLatTemp >= (minLat - tempDifference))
					&& (queryLngTemp <= (maxLng + tempDifference))
					&& (queryLngTemp >= (minLng - tempDifference))) {
				// 查询对应轨迹上的gps数据
				List<TrajectoryData> listGps = gpsStore.query(String.valueOf(id),
						lastExecuteTime);
				// 当前轨迹上的最小距离
				int difference = Integer.MAX_VALUE;
				// Walks consecutive pairs, so a record with fewer than two GPS points contributes
				// nothing. fromPoint and toPoint are overwritten on each pass.
				for (int j = 0, n = listGps.size(); j < n - 1; j++) {
					// 查找轨迹上的点到直线的垂足
					TrajectoryData trajectoryDataTemp1 = listGps.get(j);
					TrajectoryData trajectoryDataTemp2 = listGps.get(j + 1);

					fromPoint.x = (int) ((trajectoryDataTemp1.getLng()) / TEN_MAX);
					fromPoint.y = (int) ((trajectoryDataTemp1.getLat()) / TEN_MAX);

					toPoint.x = (int) ((trajectoryDataTemp2.getLng()) / TEN_MAX);
					toPoint.y = (int) ((trajectoryDataTemp2.getLat()) / TEN_MAX);

					Point temp = GeoUtils
							.projectPoint(fromPoint, toPoint, queryPoint);

					calcDistance = GeoUtils.distance(queryPoint, temp);

					// The bearing test runs only for a segment closer than the best so far. A
					// rejected segment leaves difference unchanged, so a later, farther segment
					// with a matching bearing can still be taken.
					if (calcDistance < difference) {
						// 如果角度不相同。进入下一轮查询
						int curBearing = BearingUtils.bearing(fromPoint.y,
								fromPoint.x, toPoint.y, toPoint.x, true);

						// 如果有角度需要比较的话。
						if (-1 != queryBearing) {
							// With -1 the check is skipped. Otherwise the query bearing must lie
							// between curBearing-15 and curBearing+15 inclusive; for example,
							// curBearing 90 accepts 75 through 105.
							if (queryBearing < (curBearing - 15)) {
								continue;
							}
							if (queryBearing > (curBearing + 15)) {
								continue;
							}
						}
						// 交点时间 ＝ 第一点时间 + 两点时差 * (起点到交点距离 / 线段长度)

						long calcSystemTime = trajectoryDataTemp1.getSysTime();

						int tempDistance1 = GeoUtils.distance(fromPoint, temp);
						int tempDistance2 = GeoUtils.distance(fromPoint, toPoint);
						difference = calcDistance;
						middlePoint.x = (int) (temp.x);
						middlePoint.y = (int) (temp.y);

						// Worked example: segment times 1000 and 3000, and a foot 30 from the
						// start on a segment 120 long, give 30/120*2000+1000 = 1500. When either
						// distance is 0, the start time is used unchanged.
						if (0 != tempDistance1 && 0 != tempDistance2) {
							calcSystemTime = (long) (tempDistance1
									/ (double) tempDistance2 * (trajectoryDataTemp2
									.getSysTime() - calcSystemTime))
									+ calcSystemTime;
						}

						// 执行赋值操作
						trajectoryData.setLng(temp.x);
						trajectoryData.setLat(temp.y);
						trajectoryData.setSysTime(calcSystemTime);

					}

				}

			}
		}

		// 返回得到的点
		return trajectoryData;
	}

	/**
	 * Logger.begin runs even when there is no callback. The message reaches only the callback,
	 * prefixed with the class name and a colon.
	 */
	private void logInfo(String msg) {
		Logger.begin();

		if (null != callback) {
			callback.onMessage("TrajectoryController:" + msg);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// skipGpsSave only adds a log line. Nothing is stored here, and the location is passed to
		// callback.onLocation in every case.
		if (skipGpsSave) {
			Logger.begin();
			Logger.info("Do not save GPS info for 1.0");
		}
		callback.onLocation(location);

	}

	@Override
	public void onProviderDisabled(String provider) {
		// Provider enable, disable and status changes are only reported as messages through
		// logInfo.
		logInfo("onProviderDisabled->" + provider);

	}

	@Override
	public void onProviderEnabled(String provider) {
		logInfo("onProviderEnabled->" + provider);

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		logInfo("onStatusChanged->" + provider);

	}

	/**
	 * 容差范围内查找距离查询点最近的轨迹点
	 */
	private TrajectoryData matchPointWithTolerance(double queryLat,
			double queryLng, int tolerance, int queryBearing,
			long lastExecuteTime) {

		// Unlike matchPoint, measures the distance from the query to each segment's start point
		// rather than to a projection. It returns the stored GPS point itself (the object from the
		// query result, not a clone) that is nearest within tolerance and passes the bearing test.
		// The last GPS point of a record is never a candidate, because only segment starts are
		// measured. Returns an empty TrajectoryData when nothing lies within tolerance.
		TrajectoryData trajectoryData = new TrajectoryData();

		Point fromPoint = new Point();
		Point toPoint = new Point();
		Point queryPoint = new Point((int) (queryLng * 1000000),
				(int) (queryLat * 1000000));

		// 最小距离
		int minDistance = Integer.MAX_VALUE;
		// 设置查询匹配范围
		int tempDifference = 10000;

		// 查询对应点的gps数据
		List<TrajectoryRecord> listRecord = trajectoryStore
				.getRecords(lastExecuteTime);

		// 查询用纬度
		long queryLatTemp = (long) (queryLat * 10000000);
		// 查询用经度
		long queryLngTemp = (long) (queryLng * 10000000);
		// The bounding-box test is widened by tolerance*100 on top of the fixed 10000 padding. For
		// example, tolerance 50 adds 5000 on the 10000000 scale of the record bounds.
		for (int i = 0, m = listRecord.size(); i < m; i++) {

			TrajectoryRecord trajectoryRecordTemp = listRecord.get(i);
			// 获取当前轨迹点号
			long id = trajectoryRecordTemp.getId();
			// 获取地图范围
			long maxLat = trajectoryRecordTemp.getMaxLat();
			long maxLng = trajectoryRecordTemp.getMaxLng();
			long minLat = trajectoryRecordTemp.getMinLat();
			long minLng = trajectoryRecordTemp.getMinLng();

			// 如果找到对应范围
			if ((queryLatTemp - tolerance * 100 <= (maxLat + tempDifference))
					&& (queryLatTemp + tolerance * 100 >= (minLat - tempDifference))
					&& (queryLngTemp - tolerance * 100 <= (maxLng + tempDifference))
					&& (queryLngTemp + tolerance * 100 >= (minLng - tempDifference))) {
				// 查询对应轨迹上的gps数据
				List<TrajectoryData> listGps = gpsStore.query(String.valueOf(id),
						lastExecuteTime);
				for (int j = 0, n = listGps.size(); j < n - 1; j++) {
					TrajectoryData trajectoryDataTemp1 = listGps.get(j);
					TrajectoryData trajectoryDataTemp2 = listGps.get(j + 1);

					fromPoint.x = (int) ((trajectoryDataTemp1.getLng()) / TEN_MAX);
					fromPoint.y = (int) ((trajectoryDataTemp1.getLat()) / TEN_MAX);

					toPoint.x = (int) ((trajectoryDataTemp2.getLng()) / TEN_MAX);
					toPoint.y = (int) ((trajectoryDataTemp2.getLat()) / TEN_MAX);

					// 比较查询点和轨迹点的距离
					int tempDistance = GeoUtils.distance(queryPoint, fromPoint);

					// 如果点在圆内。进行查询
					if (tempDistance <= tolerance) {

						// 如果角度不相同。进入下一轮查询
						int curBearing = BearingUtils.bearing(fromPoint.y,
								fromPoint.x, toPoint.y, toPoint.x, true);

						// 如果有角度需要比较的话。
						if (-1 != queryBearing) {
							if (queryBearing < (curBearing - 15)) {
								continue;
							}
							if (queryBearing > (curBearing + 15)) {
								continue;
							}
						}

						// Only a strictly smaller distance replaces the best, so on a tie the
						// earlier segment start wins, in record and point order. minDistance
						// carries across records.
						if (minDistance > tempDistance) {
							minDistance = tempDistance;
							trajectoryData = trajectoryDataTemp1;
						}

					}

				}

			}
		}

		// 返回得到的点
		return trajectoryData;

	}

	/**
	 * 插值路线搜索
	 * 
	 * @param queryLat
	 *            查询用纬度
	 * @param queryLng
	 *            查询用经度
	 * @param tolerance
	 *            容差范围
	 * @param queryBearing
	 *            查询角度
	 * @param sides
	 *            保留点的标志，-1表示全部保留
	 * @param metres
	 *            插值距离，-1表示不按距离插值
	 * @param timeInterval
	 *            插值时间间隔，-1表示不按时间插值
	 * @param lastExecuteTim
	 *            轨迹查询用时间
	 * @return 插值结果
	 */
	private List<TrajectoryData> interpolateRoute(double queryLat,
			double queryLng, int tolerance, int queryBearing, int sides,
			int metres, long timeInterval, long lastExecuteTim) {

		// 过滤得到的点
		List<TrajectoryData> listTemp = new ArrayList<TrajectoryData>();

		// 插值得到的点
		List<TrajectoryData> result = new ArrayList<TrajectoryData>();

		// 是否保留起点，终点，中间点
		boolean isKeepFirst = true;
		// Collects, in record and point order, the segment start points within tolerance that pass
		// the bearing test. It then trims them by the sides flags and either returns them as they
		// are or samples them by distance and time. All three keep flags default to true, which is
		// what sides -1 means.
		boolean isKeepLast = true;
		boolean isKeepAll = true;

		// Each flag is a separate hex bit. sides 0x11 keeps the first and last points and drops
		// the middle ones, 0x101 keeps the first and middle ones, and 0 drops everything the
		// trimming below can remove.
		if (-1 != sides) {
			if (0x1 == (sides & 0x1)) {
				isKeepFirst = true;
			} else {
				isKeepFirst = false;
			}
			if (0x10 == (sides & 0x10)) {
				isKeepLast = true;
			} else {
				isKeepLast = false;
			}
			if (0x100 == (sides & 0x100)) {
				isKeepAll = true;
			} else {
				isKeepAll = false;
			}
		}

		Point fromPoint = new Point();
		Point toPoint = new Point();
		Point queryPoint = new Point((int) (queryLng * 1000000),
				(int) (queryLat * 1000000));

		// 设置查询匹配范围
		int tempDifference = 10000;

		// 查询对应点的gps数据
		List<TrajectoryRecord> listRecord = trajectoryStore
				.getRecords(lastExecuteTim);

		// 查询用纬度
		long queryLatTemp = (long) (queryLat * 10000000);
		// 查询用经度
		long queryLngTemp = (long) (queryLng * 10000000);
		// Uses the same padded bounding-box test as matchPointWithTolerance, with the same
		// tolerance*100 widening.
		for (int i = 0, m = listRecord.size(); i < m; i++) {

			TrajectoryRecord trajectoryRecordTemp = listRecord.get(i);
			// 获取当前轨迹点号
			long id = trajectoryRecordTemp.getId();
			// 获取地图范围
			long maxLat = trajectoryRecordTemp.getMaxLat();
			long maxLng = trajectoryRecordTemp.getMaxLng();
			long minLat = trajectoryRecordTemp.getMinLat();
			long minLng = trajectoryRecordTemp.getMinLng();

			// 如果找到对应范围
			if ((queryLatTemp - tolerance * 100 <= (maxLat + tempDifference))
					&& (queryLatTemp + tolerance * 100 >= (minLat - tempDifference))
					&& (queryLngTemp - tolerance * 100 <= (maxLng + tempDifference))
					&& (queryLngTemp + tolerance * 100 >= (minLng - tempDifference))) {
				// 查询对应轨迹上的gps数据
				List<TrajectoryData> listGps = gpsStore.query(String.valueOf(id),
						lastExecuteTim);
				for (int j = 0, n = listGps.size(); j < n - 1; j++) {
					TrajectoryData trajectoryDataTemp1 = listGps.get(j);
					TrajectoryData trajectoryDataTemp2 = listGps.get(j + 1);

					fromPoint.x = (int) ((trajectoryDataTemp1.getLng()) / TEN_MAX);
					fromPoint.y = (int) ((trajectoryDataTemp1.getLat()) / TEN_MAX);

					toPoint.x = (int) ((trajectoryDataTemp2.getLng()) / TEN_MAX);
					toPoint.y = (int) ((trajectoryDataTemp2.getLat()) / TEN_MAX);

					// temp holds the same coordinates as fromPoint, so the distance is measured to
					// the segment start.
					Point temp = new Point();
					temp.x = (int) (trajectoryDataTemp1.getLng() / TEN_MAX);
					temp.y = (int) (trajectoryDataTemp1.getLat() / TEN_MAX);

					// 比较查询点和轨迹点的距离
					int tempDistance = GeoUtils.distance(queryPoint, temp);

					// 如果点在圆内。进行查询
					if (tempDistance <= tolerance) {

						// 如果角度不相同。进入下一轮查询
						int curBearing = BearingUtils.bearing(fromPoint.y,
								fromPoint.x, toPoint.y, toPoint.x, true);

						// 如果有角度需要比较的话。
						if (-1 != queryBearing) {
							if (queryBearing < (curBearing - 15)) {
								continue;
							}
							if (queryBearing > (curBearing + 15)) {
								continue;
							}
						}
						// The stored object is added, not a copy, so the removals below operate on
						// these references.
						listTemp.add(trajectoryDataTemp1);

					}

				}

			}
		}

		// Trimming needs at least two points; a single point is kept whatever the flags say.
		// Example with five points and sides 0x10: removeAll drops the middle three, then the
		// first is removed, leaving only the last.
		if (0 != listTemp.size()) {

			List<TrajectoryData> listFilteredData = new ArrayList<TrajectoryData>();
			listFilteredData.addAll(listTemp);

			if (listFilteredData.size() > 1) {
				// 去掉起点和终点，剩下中间点
				listFilteredData.remove(listFilteredData.size() - 1);
				listFilteredData.remove(0);
				// 根据用户的选择，设置是否保留起点，终点，中间点
				if (!isKeepAll) {
					listTemp.removeAll(listFilteredData);
				}

				if (!isKeepFirst) {
					// Each removal runs on the list already shortened by the steps before it. With
					// two points and sides 0, the first removal leaves one point and the second
					// leaves none.
					listTemp.remove(0);
				}

				if (!isKeepLast) {
					listTemp.remove(listTemp.size() - 1);
				}

			}
		}

		// Only the exact pair -1, -1 returns the trimmed points. Any other value, including 0,
		// returns no raw points, and only positive steps add samples.
		if (-1 == metres && -1 == timeInterval) {
			// 不进行插值直接将包含在容差范围内的点，返回
			result.addAll(listTemp);

		}

		// Interpolation runs only when middle points are kept. If sides lacks 0x100 and a step is
		// set, the result is empty. Only a positive step places samples; when both are positive,
		// distance and time samples are both appended.
		if (isKeepAll) {

			// tempMetres carries the distance still owed to the next sample, across segments.
			// Example with metres 100 and segments of 60 then 80: after the first segment, 40 is
			// still owed. The second drives it to -40, giving a percentage of (-40+80)/80 = 0.5,
			// so a clone of the segment end is added with a time halfway between the two.
			// tempMetres then resets to 100-40 = 60.
			if (metres > 0) {
				// 根据米数进行插值

				int tempMetres = metres;
				for (int index = 0, sizeIndex = listTemp.size(); index < sizeIndex - 1; index++) {
					TrajectoryData trajectoryDataTemp1 = listTemp.get(index);
					TrajectoryData trajectoryDataTemp2 = listTemp
							.get(index + 1);
					int curMetres = GeoUtils
							.distance(
									new Point(
											(int) (trajectoryDataTemp1.getLng() / TEN_MAX),
											(int) (trajectoryDataTemp1.getLat() / TEN_MAX)),
									new Point(
											(int) (trajectoryDataTemp2.getLng() / TEN_MAX),
											(int) (trajectoryDataTemp2.getLat() / TEN_MAX)));

					tempMetres = tempMetres - curMetres;

					// A zero-length segment has already gone through the subtraction above, which
					// changed nothing. It is skipped so that the division below never divides by
					// 0.
					if (0 == curMetres) {
						continue;
					}

					// A long segment yields several samples. With metres 100 and a 250 segment
					// starting with 100 owed, tempMetres goes to -150, then 100-150 = -50, then
					// 100-50 = 50. That gives two samples, 100 and 200 along the segment.
					while (tempMetres <= 0) {

						double percentage = (tempMetres + curMetres)
								/ (double) curMetres;

						// Each sample is a clone of the endpoint nearer by fraction, so its
						// coordinates are that endpoint's and only its sysTime is interpolated.
						// The product is taken in long arithmetic before the division.
						if (percentage < 0.5) {
							// 较近点为开始点
							TrajectoryData tempData = (TrajectoryData) trajectoryDataTemp1
									.clone();

							tempData.setSysTime((trajectoryDataTemp2
									.getSysTime() - trajectoryDataTemp1
									.getSysTime())
									* (tempMetres + curMetres) / curMetres
									+ trajectoryDataTemp1.getSysTime());

							result.add(tempData);

						} else {
							// 较近点为结束点
							TrajectoryData tempData = (TrajectoryData) trajectoryDataTemp2
									.clone();
							tempData.setSysTime((trajectoryDataTemp2
									.getSysTime() - trajectoryDataTemp1
									.getSysTime())
									* (tempMetres + curMetres) / curMetres
									+ trajectoryDataTemp1.getSysTime());

							result.add(tempData);

						}

						tempMetres = metres - Math.abs(tempMetres);
					}

				}
			}

			// Same scheme as the distance stepping, but driven by sysTime gaps. With timeInterval
			// 5000 and gaps of 3000 then 6000, 2000 is still owed after the first gap. The second
			// gap gives a percentage of 2000/6000, below 0.5, so a clone of its start is added at
			// start time plus 2000, and then 1000 remains owed.
			if (timeInterval > 0) {
				// 根据时间进行插值
				long tempInterval = timeInterval;
				for (int index = 0, sizeIndex = listTemp.size(); index < sizeIndex - 1; index++) {
					TrajectoryData trajectoryDataTemp1 = listTemp.get(index);
					TrajectoryData trajectoryDataTemp2 = listTemp
							.get(index + 1);
					long curInterval = trajectoryDataTemp2.getSysTime()
							- trajectoryDataTemp1.getSysTime();
					tempInterval = tempInterval - curInterval;

					if (0 == curInterval) {
						continue;
					}
					while (tempInterval <= 0) {

						double percentage = (tempInterval + curInterval)
								/ (double) curInterval;

						if (percentage < 0.5) {
							// 较近点为开始点
							TrajectoryData tempData = (TrajectoryData) trajectoryDataTemp1
									.clone();
							tempData.setSysTime((trajectoryDataTemp2
									.getSysTime() - trajectoryDataTemp1
									.getSysTime())
									* (curInterval + tempInterval) / curInterval
									+ trajectoryDataTemp1.getSysTime());

							result.add(tempData);

						} else {
							// 较近点为结束点
							TrajectoryData tempData = (TrajectoryData) trajectoryDataTemp2
									.clone();
							tempData.setSysTime((trajectoryDataTemp2
									.getSysTime() - trajectoryDataTemp1
									.getSysTime())
									* (curInterval + tempInterval) / curInterval
									+ trajectoryDataTemp1.getSysTime());

							result.add(tempData);

						}

						tempInterval = timeInterval
								- Math.abs(tempInterval);

					}

				}
			}

		}

		// 返回得到的点
		return result;

	}

	/**
	 * 查询指定时间段内的轨迹点，并按距离或时间插值
	 * 
	 * @param strStartTime
	 *            开始时间
	 * @param strEndTime
	 *            结束时间
	 * @param lastExecuteTime
	 *            轨迹查询用时间
	 * @param metres
	 *            插值距离
	 * @param timeInterval
	 *            插值时间间隔
	 * @return 得到的点集合
	 */
	private List<TrajectoryData> getRecordsBetween(String strStartTime,
			String strEndTime, long lastExecuteTime, int metres,
			long timeInterval) {

		// 查询在对应时间段的轨迹
		List<TrajectoryRecord> listRecord = trajectoryStore
				.getRecords(lastExecuteTime);

		// 存储选中的时间段的gps数
		List<TrajectoryData> listDefaultData = new ArrayList<TrajectoryData>();

		// 返回处理后的点集合
		List<TrajectoryData> listResult = new ArrayList<TrajectoryData>();

		// For each record, builds a window on the record's own start day. The record's start,
		// formatted by formatDay, is joined with the encoded query times and parsed to absolute
		// times, so the same clock range is applied to every record's day. The record's GPS points
		// are added when that window overlaps the record's start and end times.
		for (int index = 0; index < listRecord.size(); index++) {
			TrajectoryRecord trajectoryRecordTemp = listRecord.get(index);
			long startTime = trajectoryRecordTemp.getStartTime();
			long endTime = trajectoryRecordTemp.getEndTime();

			String trajectoryRecordFormatStartTime = TimeFormatter
					.formatDay(startTime);

			// 目标时间
			String strEncodeStartTime = TimeFormatter.encodeTime(strStartTime);
			String strEncodeEndTime = TimeFormatter.encodeTime(strEndTime);

			// 目标转换时间
			long getGpsDataStartTime = 0;
			long getGpsDataEndTime = 0;
			try {
				getGpsDataStartTime = TimeFormatter
						.parseTime(trajectoryRecordFormatStartTime
								+ strEncodeStartTime);
				getGpsDataEndTime = TimeFormatter
						.parseTime(trajectoryRecordFormatStartTime
								+ strEncodeEndTime);

			} catch (Exception e) {

				Logger.begin();
				Logger.error("TAG", "", e);
				// On a parse failure the end bound stays 0, so the overlap test fails unless the
				// record's start time is negative. The start bound may already hold a parsed
				// value.
				getGpsDataEndTime = 0;

			}

			// 如果指定时间包含在当前轨迹记录时间中
			if ((getGpsDataStartTime < endTime)
					&& (getGpsDataEndTime > startTime)) {
				// The comparisons are strict, so a window that only touches the record at its
				// start or end time adds nothing. Id and times are passed as decimal strings.
				listDefaultData.addAll(gpsStore.queryBetween(""
						+ trajectoryRecordTemp.getId(), ""
						+ getGpsDataStartTime, "" + getGpsDataEndTime));

			}

		}
		// Raw points are returned only when both steps are negative. If either step is 0, output
		// comes only from positive steps.
		if (metres < 0 && timeInterval < 0) {
			// 如果没有插值范围，直接返回
			listResult.addAll(listDefaultData);
		}

		// Same distance stepping as interpolateRoute, run over the points of all matching records
		// as one sequence, so one segment can join the last point of one record to the first point
		// of the next.
		if (metres > 0) {
			// 根据米数进行插值

			int tempMetres = metres;
			for (int index = 0; index < listDefaultData.size() - 1; index++) {
				TrajectoryData trajectoryDataTemp1 = listDefaultData.get(index);
				TrajectoryData trajectoryDataTemp2 = listDefaultData
						.get(index + 1);
				int curMetres = GeoUtils
						.distance(
								new Point(
										(int) (trajectoryDataTemp1.getLng() / TEN_MAX),
										(int) (trajectoryDataTemp1.getLat() / TEN_MAX)),
								new Point(
										(int) (trajectoryDataTemp2.getLng() / TEN_MAX),
										(int) (trajectoryDataTemp2.getLat() / TEN_MAX)));

				tempMetres = tempMetres - curMetres;

				if (0 == curMetres) {

					continue;

				}

				while (tempMetres <= 0) {

					double percentage = (tempMetres + curMetres)
							/ (double) curMetres;

					if (percentage < 0.5) {
						// 较近点为开始点
						TrajectoryData tempData = (TrajectoryData) trajectoryDataTemp1
								.clone();

						tempData.setSysTime((trajectoryDataTemp2.getSysTime() - trajectoryDataTemp1
								.getSysTime())
								* (tempMetres + curMetres) / curMetres
								+ trajectoryDataTemp1.getSysTime());
						listResult.add(tempData);

					} else {
						// 较近点为结束点
						TrajectoryData tempData = (TrajectoryData) trajectoryDataTemp2
								.clone();

						tempData.setSysTime((trajectoryDataTemp2.getSysTime() - trajectoryDataTemp1
								.getSysTime())
								* (tempMetres + curMetres) / curMetres
								+ trajectoryDataTemp1.getSysTime());
						listResult.add(tempData);
					}

					tempMetres = metres - Math.abs(tempMetres);
				}

			}
		}

		// Time stepping over the same combined sequence, with the remaining interval carried
		// across segments and records.
		if (timeInterval > 0) {
			// 根据时间进行插值
			long tempInterval = timeInterval;

			for (int index = 0; index < listDefaultData.size() - 1; index++) {
				TrajectoryData trajectoryDataTemp1 = listDefaultData.get(index);
				TrajectoryData trajectoryDataTemp2 = listDefaultData
						.get(index + 1);
				long curInterval = trajectoryDataTemp2.getSysTime()
						- trajectoryDataTemp1.getSysTime();
				tempInterval = tempInterval - curInterval;

				if (0 == curInterval) {

					continue;

				}
				while (tempInterval <= 0) {

					double percentage = (tempInterval + curInterval)
							/ (double) curInterval;

					if (percentage < 0.5) {
						// 较近点为开始点
						TrajectoryData tempData = (TrajectoryData) trajectoryDataTemp1
								.clone();
						tempData.setSysTime((trajectoryDataTemp2.getSysTime() - trajectoryDataTemp1
								.getSysTime())
								* (curInterval + tempInterval) / curInterval
								+ trajectoryDataTemp1.getSysTime());
						listResult.add(tempData);
					} else {
						// 较近点为结束点
						TrajectoryData tempData = (TrajectoryData) trajectoryDataTemp2
								.clone();
						tempData.setSysTime((trajectoryDataTemp2.getSysTime() - trajectoryDataTemp1
								.getSysTime())
								* (curInterval + tempInterval) / curInterval
								+ trajectoryDataTemp1.getSysTime());
						listResult.add(tempData);
					}
					tempInterval = timeInterval - Math.abs(tempInterval);
				}
			}
		}

		return listResult;

	}

	/**
	 * 匹配指定路段
	 * 
	 * @param pointsForInterval
	 *            路线点
	 * @param intervalForQuery
	 *            路线点的比例
	 * @param metres
	 *            插值距离
	 * @param lastExecuteTime
	 *            轨迹查询用时间
	 * @param hasBearing
	 *            是否比较路线方向
	 * @return 插值得到的点
	 */
	private List<TrajectoryData> matchRouteSegments(
			List<Point> pointsForInterval, long intervalForQuery,
			int metres, long lastExecuteTime, boolean hasBearing) {

		// Finds, in each nearby record, the stretch of GPS points that follows the route. A point
		// counts as on the route when it lies within 50 of its closest projection onto the route
		// polyline. Entry needs five on-route points in a row before a sixth confirms it, and exit
		// needs the same with off-route points. The five lead-in points are kept and the five
		// trailing points are cut, and the kept stretch is then sampled by distance.
		List<TrajectoryData> result = new ArrayList<TrajectoryData>();

		// intervalForQuery divides every route and GPS coordinate below, so 0 returns early.
		if (0 == intervalForQuery) {
			return result;
		}

		if (null == pointsForInterval || pointsForInterval.size() < 2) {
			return result;
		}

		// 最小经度 左边界
		int left = Integer.MAX_VALUE;
		// 最小纬度 上边界
		int top = Integer.MAX_VALUE;
		// 最大经度 右边界
		int right = Integer.MIN_VALUE;
		// 最大纬度 下边界
		int bottom = Integer.MIN_VALUE;
		// Bounding box of the raw route points, before any scaling; top and left are the minima
		// and bottom and right the maxima.
		for (int i = 0; i < pointsForInterval.size(); i++) {
			// 判断路线规划的点的坐标范围

			Point pointTemp = pointsForInterval.get(i);
			int x = pointTemp.x;
			int y = pointTemp.y;

			if (left > x)
				left = x;
			if (top > y)
				top = y;
			if (right < x)
				right = x;
			if (bottom < y)
				bottom = y;

		}

		// 路径规划的方向，取路线前几段方向的平均值
		int routeDirection = -1;

		// With hasBearing set, the route direction is the integer mean of the bearings of the
		// route's first segments. Five or more points use four segments, four points use three and
		// three points use two. A two-point route leaves it at -1, which disables the direction
		// check. Example: bearings 80, 90, 100 and 91 give 361/4 = 90.
		if (hasBearing) {
			if (pointsForInterval.size() > 4) {
				Point point0 = pointsForInterval.get(0);
				Point point1 = pointsForInterval.get(1);
				Point point2 = pointsForInterval.get(2);
				Point point3 = pointsForInterval.get(3);
				Point point4 = pointsForInterval.get(4);
				int bearing1 = BearingUtils.bearing(point0.y, point0.x,
						point1.y, point1.x, true);
				int bearing2 = BearingUtils.bearing(point1.y, point1.x,
						point2.y, point2.x, true);
				int bearing3 = BearingUtils.bearing(point2.y, point2.x,
						point3.y, point3.x, true);
				int bearing4 = BearingUtils.bearing(point3.y, point3.x,
						point4.y, point4.x, true);
				Logger.begin();
				Logger.info("TrajectoryController", "路径方向[1]分别为 " + bearing1);
				Logger.info("TrajectoryController", "路径方向[2]分别为 " + bearing2);
				Logger.info("TrajectoryController", "路径方向[3]分别为 " + bearing3);
				Logger.info("TrajectoryController", "路径方向[4]分别为 " + bearing4);
				routeDirection = (bearing1 + bearing2 + bearing3 + bearing4) / 4;
			} else if (pointsForInterval.size() > 3) {
				Point point0 = pointsForInterval.get(0);
				Point point1 = pointsForInterval.get(1);
				Point point2 = pointsForInterval.get(2);
				Point point3 = pointsForInterval.get(3);
				routeDirection = (BearingUtils.bearing(point0.y, point0.x,
						point1.y, point1.x, true)
						+ BearingUtils.bearing(point1.y, point1.x, point2.y,
								point2.x, true)
						+ BearingUtils.bearing(point2.y, point2.x, point3.y,
								point3.x, true)) / 3;
			} else if (pointsForInterval.size() > 2) {
				Point point0 = pointsForInterval.get(0);
				Point point1 = pointsForInterval.get(1);
				Point point2 = pointsForInterval.get(2);
				routeDirection = (BearingUtils.bearing(point0.y, point0.x,
						point1.y, point1.x, true)
						+ BearingUtils.bearing(point1.y, point1.x, point2.y,
								point2.x, true)) / 2;
			}
		}

		// 查询对应点的gps数据
		List<TrajectoryRecord> listRecord = trajectoryStore
				.getRecords(lastExecuteTime);

		long trajectoryRecordMaxLat;
		long trajectoryRecordMaxLng;
		long trajectoryRecordMinLat;
		long trajectoryRecordMinLng;

		int tempDifference = 10000;

		int trajectoryRecordListSize = listRecord.size();

		// Route bounds are divided by intervalForQuery and multiplied by 10000000 before being
		// compared with the record bounds, which are padded by 10000 as in the other matchers.
		for (int i = 0; i < trajectoryRecordListSize; i++) {

			TrajectoryRecord trajectoryRecordTemp = listRecord.get(i);
			// 获取当前轨迹点号
			long id = trajectoryRecordTemp.getId();
			// 获取地图范围
			trajectoryRecordMaxLat = trajectoryRecordTemp.getMaxLat();
			trajectoryRecordMaxLng = trajectoryRecordTemp.getMaxLng();
			trajectoryRecordMinLat = trajectoryRecordTemp.getMinLat();
			trajectoryRecordMinLng = trajectoryRecordTemp.getMinLng();

			// 如果找到对应范围
			if (((double) top / intervalForQuery * 10000000 <= (trajectoryRecordMaxLat + tempDifference))
					&& ((double) bottom / intervalForQuery * 10000000 >= (trajectoryRecordMinLat - tempDifference))
					&& ((double) left / intervalForQuery * 10000000 <= (trajectoryRecordMaxLng + tempDifference))
					&& ((double) right / intervalForQuery * 10000000 >= (trajectoryRecordMinLng - tempDifference))) {
				// 查询对应轨迹上的gps数据
				List<TrajectoryData> listGpsForCurrentRecord = gpsStore.query(
						String.valueOf(id), lastExecuteTime);

				// 路线上的投影点
				List<TrajectoryData> listRoutePoints = new ArrayList<TrajectoryData>();
				List<TrajectoryData> listRouteStartPoints = new ArrayList<TrajectoryData>();
				List<TrajectoryData> listRouteEndPoints = new ArrayList<TrajectoryData>();

				// 对应的原始GPS点
				List<TrajectoryData> listDataContainsRoutePoints = new ArrayList<TrajectoryData>();
				List<TrajectoryData> listRouteStartData = new ArrayList<TrajectoryData>();
				List<TrajectoryData> listRouteEndData = new ArrayList<TrajectoryData>();

				boolean foundEnd = false;
				boolean foundStart = false;
				int hitCount2 = 0;
				int hitCount1 = 0;

				// Each GPS point except the last is tested. Its bearing to the next point is used
				// for the direction check, with both points scaled through intervalForQuery like
				// the route.
				for (int j = 0; j < listGpsForCurrentRecord.size() - 1; j++) {

					TrajectoryData curGPSData = listGpsForCurrentRecord.get(j);
					Point curGPSPoint = new Point(
							(int) (((double) listGpsForCurrentRecord.get(j)
									.getLng() / intervalForQuery) * 1000000),
							(int) (((double) listGpsForCurrentRecord.get(j)
									.getLat() / intervalForQuery) * 1000000));
					Point nextGpsPoint = new Point(
							(int) (((double) listGpsForCurrentRecord.get(j + 1)
									.getLng() / intervalForQuery) * 1000000),
							(int) (((double) listGpsForCurrentRecord.get(j + 1)
									.getLat() / intervalForQuery) * 1000000));

					// A point whose bearing differs from routeDirection by more than 15 is
					// skipped, and it resets the counter of whichever phase has not yet finished.
					if (-1 != routeDirection) {
						// 判断方向是否匹配，不匹配时重置未完成的命中计数
						int curBearing = BearingUtils.bearing(curGPSPoint.y,
								curGPSPoint.x, nextGpsPoint.y, nextGpsPoint.x,
								true);
						if (routeDirection < (curBearing - 15)
								|| routeDirection > (curBearing + 15)) {
							if (!foundStart) {
								hitCount1 = 0;
							}
							if (!foundEnd) {
								hitCount2 = 0;
							}
							continue;
						}
					}

					// For the distance test, the GPS point is instead divided by 10, while
					// findClosestRoutePoint scales the route through intervalForQuery. The
					// returned point is non-null here, because the route has at least two points
					// and both divisors are non-zero.
					Point gpsPoint = new Point(
							(int) (curGPSData.getLng() / TEN_MAX),
							(int) (curGPSData.getLat() / TEN_MAX));
					Point routePoint = findClosestRoutePoint(
							pointsForInterval, intervalForQuery, gpsPoint,
							1000000);
					int distanceToRoute = GeoUtils.distance(routePoint,
							gpsPoint);

					// 连续命中5次后认为进入路线
					if (!foundStart) {
						// Entry trace: on-route hits 1 to 5 raise hitCount1, and each records both
						// the route projection (multiplied by 10) and the raw GPS point; an
						// off-route point before then clears them. The sixth hit in a row sets
						// foundStart without being added to the start lists, and the same pass
						// adds it as a route point below.
						if (distanceToRoute <= 50) {
							if (hitCount1 == 5) {
								foundStart = true;
							} else {
								hitCount1++;
								TrajectoryData routeStartPointData = new TrajectoryData();
								routeStartPointData
										.setLng(routePoint.x * 10);
								routeStartPointData
										.setLat(routePoint.y * 10);
								routeStartPointData.setSysTime(curGPSData
										.getSysTime());
								listRouteStartPoints.add(routeStartPointData);
								listRouteStartData.add(curGPSData);
							}
						} else {
							hitCount1 = 0;
							listRouteStartPoints.clear();
							listRouteStartData.clear();
						}
					}

					// 连续偏离5次后认为离开路线
					if (foundStart && !foundEnd) {
						// Exit uses >= 50, so a point at exactly 50 counts as on-route for entry
						// but off-route for exit. Off-route points 1 to 5 are still added to the
						// route lists below, because foundEnd is set only on the sixth; any
						// on-route point in between clears the end lists.
						if (distanceToRoute >= 50) {
							if (hitCount2 == 5) {
								foundEnd = true;
							} else {
								hitCount2++;
								TrajectoryData routeEndPointData = new TrajectoryData();
								routeEndPointData.setLng(routePoint.x * 10);
								routeEndPointData.setLat(routePoint.y * 10);
								routeEndPointData.setSysTime(curGPSData
										.getSysTime());
								listRouteEndPoints.add(routeEndPointData);
								listRouteEndData.add(curGPSData);
							}
						} else {
							hitCount2 = 0;
							listRouteEndPoints.clear();
							listRouteEndData.clear();
						}
					}

					if (foundStart && !foundEnd) {
						TrajectoryData routePointData = new TrajectoryData();
						routePointData.setSysTime(curGPSData.getSysTime());
						routePointData.setLng(routePoint.x * 10);
						routePointData.setLat(routePoint.y * 10);
						listRoutePoints.add(routePointData);
						listDataContainsRoutePoints.add(curGPSData);
					}

				}

				// 加入起点命中点，去掉终点偏离点
				listRoutePoints.addAll(0, listRouteStartPoints);
				List<TrajectoryData> listFilteredPoints = listRoutePoints
						.subList(0, listRoutePoints.size()
								- listRouteEndPoints.size());
				listDataContainsRoutePoints.addAll(0, listRouteStartData);
				// The raw GPS list is trimmed in step with the projections, so index i of both
				// lists describes the same GPS point.
				List<TrajectoryData> listFilteredData = listDataContainsRoutePoints
						.subList(0, listDataContainsRoutePoints.size()
								- listRouteEndData.size());

				// Samples are placed only for a positive step, as in getRecordsBetween.
				if (listFilteredPoints != null
						&& listFilteredPoints.size() > 0 && metres > 0) {

					// Same stepping as interpolateRoute, with three differences. Distances are
					// measured between the route projections after scaling them through
					// intervalForQuery again. Each sample clones the matching raw GPS point. Times
					// come from the projections, which carry the raw sysTime.
					int tempMetres = metres;

					for (int index = 0; index < listFilteredPoints.size() - 1; index++) {
						int curMetres = GeoUtils
								.distance(
										new Point(
												(int) (((double) listFilteredPoints
														.get(index).getLng() / intervalForQuery) * 1000000),
												(int) (((double) listFilteredPoints
														.get(index).getLat() / intervalForQuery) * 1000000)),
										new Point(
												(int) (((double) listFilteredPoints
														.get(index + 1).getLng() / intervalForQuery) * 1000000),
												(int) (((double) listFilteredPoints
														.get(index + 1).getLat() / intervalForQuery) * 1000000)));

						tempMetres = tempMetres - curMetres;

						if (0 == curMetres) {

							continue;

						}

						while (tempMetres <= 0) {

							double percentage = (tempMetres + curMetres)
									/ (double) curMetres;

							TrajectoryData tempData;
							if (percentage < 0.5) {
								// 较近点为开始点
								tempData = (TrajectoryData) listFilteredData
										.get(index).clone();
							} else {
								// 较近点为结束点
								tempData = (TrajectoryData) listFilteredData
										.get(index + 1).clone();
							}

							tempData
									.setSysTime((listFilteredPoints
											.get(index + 1).getSysTime() - listFilteredPoints
											.get(index).getSysTime())
											* (tempMetres + curMetres)
											/ curMetres
											+ listFilteredPoints.get(index)
													.getSysTime());
							result.add(tempData);

							tempMetres = metres - Math.abs(tempMetres);
						}

					}
				}

			}
		}

		return result;

	}

	/**
	 * 得到距离点最近的路线点
	 * 
	 * @param pointsForInterval
	 *            路线点
	 * @param intervalForQuery
	 *            路线点的比例
	 * @param curGPSPoint
	 *            轨迹点
	 * @return 路线上的投影点，参数无效时为null
	 */
	private static Point findClosestRoutePoint(List<Point> pointsForInterval,
			long intervalForQuery, Point curGPSPoint, long multiple) {

		// Returns null for a null or empty route, a zero multiple or a zero intervalForQuery.
		// Otherwise it returns a Point, which is the projection of curGPSPoint onto the closest
		// segment when at least two route points exist. A single route point leaves the new empty
		// Point.
		Point findPoint = null;

		if (null != pointsForInterval && 0 != pointsForInterval.size()
				&& 0 != multiple && 0 != intervalForQuery) {

			findPoint = new Point();

			Point pointForSortTemp = new Point(
					(int) (curGPSPoint.x / (double) multiple * multiple),
					(int) (curGPSPoint.y / (double) multiple * multiple));

			int minDistance = Integer.MAX_VALUE;

			Point fromPoint;
			Point toPoint;

			for (int i = 0; i < pointsForInterval.size() - 1; i++) {
				// 获取起点 和 终点

				fromPoint = new Point(
						(int) (((double) pointsForInterval.get(i).x / intervalForQuery) * 1000000),
						(int) (((double) pointsForInterval.get(i).y / intervalForQuery) * 1000000));
				toPoint = new Point(
						(int) (((double) pointsForInterval.get(i + 1).x / intervalForQuery) * 1000000),
						(int) (((double) pointsForInterval.get(i + 1).y / intervalForQuery) * 1000000));

				// 查找轨迹上的点到直线的垂足

				Point middlePoint = GeoUtils.projectPoint(fromPoint, toPoint,
						pointForSortTemp);

				// 计算轨迹点与投影点间的距离
				int distance = GeoUtils.distance(pointForSortTemp, middlePoint);

				// Only a strictly smaller distance replaces the best, so the first segment wins a
				// tie.
				if (minDistance > distance) {

					minDistance = distance;
					findPoint = middlePoint;

				}
			}

		}

		return findPoint;

	}

	@Override
	public final void onStateChanged(int state) {
		// Provider state changes are forwarded unchanged, and dropped when no callback was given.
		if (null != callback) {
			callback.onStateChanged(state);
		}
	}

	/**
	 * 本车轨迹快速拾取
	 * 
	 * @param list
	 *            路径点
	 * @param points
	 *            提图点
	 * @param preIndexs
	 *            提图点在路径中的索引
	 * @param lastExcuteTime
	 *            查询开始时间
	 * @param routeDirection
	 *            查询路径方向，1为正向，2为反向
	 * @param queryTime
	 *            查询结束时间
	 * @return 得到的点的集合
	 */

	private List<TrajectoryData> getAlongRouteGpsData(List<Point> list,
			List<Point> points, List<Integer> preIndexs, long lastExcuteTime,
			int routeDirection, long queryTime) {
		// Matches each stored trajectory against a route and its pick points. For each trajectory
		// and each requested direction, it returns the GPS point nearest each pick point. Route
		// and pick points are divided by 10 before matching, the reverse route is the same list
		// backwards, and records whose bounds miss the pick-point bounds are skipped.
		Logger.begin();
		Logger
				.info(
						"TrajectoryController",
						"getAlongRouteGpsData() called with: list = ["
								+ list
								+ "], points = ["
								+ points
								+ "], preIndexs = ["
								+ preIndexs
								+ "], lastExcuteTime = ["
								+ lastExcuteTime
								+ "], routeDirection = ["
								+ routeDirection
								+ "]");
		List<TrajectoryData> listRet = new ArrayList<TrajectoryData>();
		// A route with fewer than two points, or an empty pick list, returns an empty list.
		// preIndexs is read by position for each pick point, so it needs at least as many entries
		// as points.
		if (list == null || list.size() < 2 || points.isEmpty()) {
			return listRet;
		}

		Logger.begin();
		StringBuilder stringBuilderRoute = new StringBuilder();
		for (Point point : list) {
			stringBuilderRoute.append(point.x / 10000000.0).append(",").append(
					point.y / 10000000.0).append(";");
		}
		Logger.info("TrajectoryController", "路径点位为() "
				+ stringBuilderRoute.toString());

		StringBuilder stringBuilderIndex = new StringBuilder();
		for (Point point : points) {
			stringBuilderIndex.append(point.x / 10000000.0).append(",").append(
					point.y / 10000000.0).append(";");
		}
		Logger.info("TrajectoryController", "提图点位" + stringBuilderIndex);

		// 正向路径
		List<Point> forwardList = new ArrayList<Point>();
		for (Point point : list) {
			forwardList.add(new Point(point.x / 10, point.y / 10));
		}

		// 反向路径
		List<Point> reverseList = new ArrayList<Point>();
		for (int i = list.size() - 1; i >= 0; i--) {
			Point point = list.get(i);
			reverseList.add(new Point(point.x / 10, point.y / 10));
		}

		// Reverse indexes are mirrored and their order reversed, so they stay ascending. With 10
		// route points, forward indexes 2 and 5 become 4 and 7.
		List<Integer> reversePreIndexs = new ArrayList<Integer>();
		for (int i = preIndexs.size() - 1; i >= 0; i--) {
			reversePreIndexs
					.add(forwardList.size() - 1 - preIndexs.get(i));
		}

		// 获取时间范围内的轨迹列表
		List<TrajectoryRecord> trajectoryRecordList = trajectoryStore
				.getRecords(lastExcuteTime);

		if (trajectoryRecordList.isEmpty()) {
			return listRet;
		}
		// 提图点范围
		Rect rect = GeoUtils.getBounds(points);

		// The forward pass uses forDistanceChangePreIndexed, a copy of preIndexs cut to the number
		// of pick points.
		List<Point> forDistanceChangePoints = new ArrayList<Point>();
		List<Integer> forDistanceChangePreIndexed = new ArrayList<Integer>();

		for (int i = 0; i < points.size(); i++) {
			Point point = points.get(i);
			forDistanceChangePreIndexed.add(preIndexs.get(i));

			forDistanceChangePoints
					.add(new Point(point.x / 10, point.y / 10));
		}

		// Record bounds are widened by 10000 and tested for overlap, edges included, against the
		// pick-point bounds at their original scale rather than the divided one.
		for (int i = 0; i < trajectoryRecordList.size(); i++) {
			// 轨迹记录
			TrajectoryRecord trajectoryRecord = trajectoryRecordList.get(i);
			// 轨迹范围
			int minLng = (int) (trajectoryRecord.getMinLng() - 10000);
			int minLat = (int) (trajectoryRecord.getMinLat() - 10000);
			int maxLng = (int) (trajectoryRecord.getMaxLng() + 10000);
			int maxLat = (int) (trajectoryRecord.getMaxLat() + 10000);

			Rect rect2 = new Rect();
			rect2.set(minLng, minLat, maxLng, maxLat);

			// 提图点范围与轨迹范围是否相交（含边界）
			boolean containsPreIndexPoint = rect.left <= rect2.right
					&& rect.top <= rect2.bottom && rect2.left <= rect.right
					&& rect2.top <= rect.bottom;

			if (!containsPreIndexPoint) {

				Logger.begin();

				String startTimeStr = TimeFormatter.formatTime(trajectoryRecord
						.getStartTime());
				String endTimeStr = TimeFormatter.formatTime(trajectoryRecord
						.getEndTime());
				Logger.info("TrajectoryController", "轨迹["
						+ trajectoryRecord.getId() + "]未找到匹配提图点 轨迹开始时间  = "
						+ startTimeStr + " 轨迹结束时间  = " + endTimeStr);

				continue;
			}

			long trackId = trajectoryRecord.getId();
			// Each matching record's GPS points are loaded with 0 as the time argument.
			// lastExcuteTime and queryTime limit the points later, in matchRouteIndexes.
			List<TrajectoryData> listTmp = gpsStore.query("" + trackId, 0L);
			if (listTmp.isEmpty()) {
				continue;
			}

			// ret记录最终结果
			List<TrajectoryData> ret;

			// 过滤GPS相同数据
			ret = new ArrayList<TrajectoryData>();
			TrajectoryData trackDataTmp = new TrajectoryData();
			// Drops a point whose latitude and longitude equal those of the previous kept point,
			// so a stationary run keeps only its first point.
			for (TrajectoryData trajectoryData : listTmp) {
				if ((trackDataTmp.getLat() == trajectoryData.getLat())
						&& (trackDataTmp.getLng() == trajectoryData.getLng())) {
					continue;
				}
				trackDataTmp.setLat(trajectoryData.getLat());
				trackDataTmp.setLng(trajectoryData.getLng());
				ret.add(trajectoryData);
			}
			listTmp.clear();

			Logger.begin();
			StringBuilder stringBuilderForTrack = new StringBuilder();
			for (TrajectoryData point : ret) {
				stringBuilderForTrack.append(point.getLng() / 10000000.)
						.append(",").append(point.getLat() / 10000000.).append(
								";");
			}

			Logger.info("TrajectoryController",
					"getAlongRouteGpsData() 轨迹 = "
							+ trackId
							+ " 轨迹开始时间  = "
							+ TimeFormatter.formatTime(trajectoryRecord
									.getStartTime())
							+ " 轨迹结束时间  = "
							+ TimeFormatter.formatTime(trajectoryRecord
									.getEndTime()) + " 第一个GPS点时间为 =  "
							+ TimeFormatter.formatTime(ret.get(0).getSysTime())
							+ " 路径 = " + stringBuilderForTrack.toString());
			
			// 正向的路径
			if ((routeDirection & 1) == 1) {
				// 存储本次命中的点
				ArrayList<TrajectoryData> tempGpsDataFilteredHitForeward = matchRouteIndexes(
						forwardList, forDistanceChangePreIndexed, ret,
						"轨迹【" + trackId + "] 正向索引", lastExcuteTime, queryTime);
				// Bit 1 of routeDirection selects this forward pass and bit 2 the reverse pass
				// below. A value of 3 runs both and appends both sets of hits.
				listRet.addAll(tempGpsDataFilteredHitForeward);

			}

			// 反向的路径
			if ((routeDirection & 2) == 2) {
				// 存储本次命中的点
				ArrayList<TrajectoryData> tempGpsDataFilteredHitReverse = matchRouteIndexes(
						reverseList, reversePreIndexs, ret, "轨迹【" + trackId
								+ "] 反向索引", lastExcuteTime, queryTime);
				listRet.addAll(tempGpsDataFilteredHitReverse);

			}

		}

		return listRet;

	}

	/**
	 * 为每个提图点找到距离最近的GPS点
	 * 
	 * @param path
	 *            路径点
	 * @param indexs
	 *            提图点索引
	 * @param src
	 *            GPS点
	 * @param logPrefix
	 *            日志前缀
	 * @return 匹配到的GPS点
	 */
	private static ArrayList<TrajectoryData> matchRouteIndexes(
			List<Point> path, List<Integer> indexs, List<TrajectoryData> src,
			String logPrefix, long lastExcuteTime, long queryTime) {
		// Feeds the GPS points in order to a RouteMatcher initialised with the path, keeping only
		// points in the window [lastExcuteTime, queryTime) that the matcher accepts, and reads the
		// path index the matcher reports for each. When the next path index is a pick index, the
		// point's distance to that pick vertex is measured, and the nearest point within 50 is
		// kept for each pick index. indexs must not be empty, since its first entry is read
		// directly. The matcher is released before returning.
		RouteMatcher matcher = new RouteMatcher();
		ArrayList<TrajectoryData> ret = new ArrayList<TrajectoryData>();
		// 初始化
		matcher.init(path);

		Logger.begin();

		StringBuilder builder = new StringBuilder();
		for (Point point : path) {
			builder.append((double) point.x / 100.E4).append(",").append(
					(double) point.y / 100.E4).append(";");
		}

		Logger.info("TrajectoryController", logPrefix + "路径点位为" + builder);

		// GPS点个数
		int size = src.size();

		// 各个索引对应GPS点到路径点的距离
		HashMap<Integer, Integer> minDistances = new HashMap<Integer, Integer>();
		// 各个索引对应GPS点位置
		HashMap<Integer, Integer> gpsPosition = new HashMap<Integer, Integer>();
		// 各个索引对应GPS点
		HashMap<Integer, TrajectoryData> minGps = new HashMap<Integer, TrajectoryData>();

		// 第一个提图点索引
		int firstIndex = indexs.get(0);
		// gpsPoint groups the accepted points by path index; it is used only for the log output
		// below.
		HashMap<Integer, List<TrajectoryData>> gpsPoint = new HashMap<Integer, List<TrajectoryData>>();
		for (int i = 0; i < size; i++) {
			TrajectoryData data = src.get(i);
			if (!matcher.matches(data)) {
				continue;
			}
			if (data.getSysTime() < lastExcuteTime
					|| data.getSysTime() >= queryTime) {
				continue;
			}

			int index = matcher.getCurrentIndex();
			if (!gpsPoint.containsKey(index)) {
				gpsPoint.put(index, new ArrayList<TrajectoryData>());
			}

			gpsPoint.get(index).add(data);

			// The index+1 test below can never reach pick index 0, so a first pick at 0 is
			// measured from points the matcher places at index 0. GPS coordinates are divided by
			// 10 to match the path's scale.
			if (index == 0 && firstIndex == 0) {
				int dis = GeoUtils.distance(path.get(firstIndex), new Point(
						(int) (data.getLng() / 10),
						(int) (data.getLat() / 10)));
				// A point farther than 50 from pick 0 is skipped entirely, so it is not tested
				// against pick 1 as well.
				if (dis > 50) {
					continue;
				}
				if (!minDistances.containsKey(firstIndex)
						|| minDistances.get(firstIndex) > dis) {
					minDistances.put(firstIndex, dis);
					minGps.put(firstIndex, data);
					gpsPosition.put(firstIndex, i);
				}
			}
			// 下一个路径点是否为提图点
			if (indexs.contains(index + 1)) {
				// Example: a point matched at index 3, with 4 in indexs, is measured against path
				// point 4. At a distance of 60 it is ignored; at 20 it replaces an earlier best of
				// 35.
				int dis = GeoUtils.distance(path.get(index + 1), new Point(
						(int) (data.getLng() / 10),
						(int) (data.getLat() / 10)));

				if (dis > 50) {
					continue;
				}
				// The comparison is strict, so among points at equal distance the earliest one in
				// src is kept.
				if (!minDistances.containsKey(index + 1)
						|| minDistances.get(index + 1) > dis) {
					minDistances.put(index + 1, dis);
					minGps.put(index + 1, data);
					gpsPosition.put(index + 1, i);
				}
			}
		}

		Logger.begin();
		for (Map.Entry<Integer, List<TrajectoryData>> entry : gpsPoint.entrySet()) {
			int index = entry.getKey();
			List<TrajectoryData> dataTemp = entry.getValue();
			StringBuilder builder1 = new StringBuilder();

			for (TrajectoryData data : dataTemp) {
				builder1.append(data.getLng() / 10000000.0).append(",").append(
						data.getLat() / 10000000.0).append(";");
			}
			Logger.info("TrajectoryController", logPrefix + "抓路点索引=" + index
					+ "匹配轨迹为" + builder1.toString());
		}

		String string = logPrefix;
		// 输出匹配到点的前后10个供分析
		for (Map.Entry<Integer, TrajectoryData> entry : minGps.entrySet()) {
			Logger.info(string + entry.getKey() + "得到匹配点" + entry.getValue());

			// The logged window starts ten points before the hit and ends before min(size-1,
			// pos+10), because subList excludes its end index.
			int pos = gpsPosition.get(entry.getKey());
			int start = Math.max(0, pos - 10);
			int end = Math.min(size - 1, pos + 10);

			List<TrajectoryData> subList = src.subList(start, end);
			
			StringBuilder builder1 = new StringBuilder();

			for (TrajectoryData data : subList) {
				builder1.append(data.getLng() / 10000000.0).append(",").append(
						data.getLat() / 10000000.0).append(";");
			}

			Logger.info("TrajectoryController", string + entry.getKey()
					+ "提图点前后20个GPS点位为() " + builder1.toString());
		}

		// Hits are returned in HashMap order, not sorted by pick index. A pick with no point
		// within 50 contributes nothing.
		for (TrajectoryData data : minGps.values()) {
			ret.add(data);
		}

		matcher.release();

		return ret;
	}

}
