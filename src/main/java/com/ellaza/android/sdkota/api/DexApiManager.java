/*
 * Keeps one DexApiManager per app key, each wrapping a DexUpdateManager ("core") that loads,
 * queries and updates modules identified by a model name. Core reports results through one
 * DexEventListener. That listener turns each DexInnerModel into a DexModel and looks up caller
 * listeners by model name: update events go to UPDATE_LISTENER, and load events go to both
 * LOAD_LISTENER and LOAD_LISTENER_INIT. Callbacks run directly when the event arrives on the main
 * thread and are posted to a main-looper Handler otherwise. The remaining methods forward URL,
 * proxy, user, key and data-transfer calls to ApiProxy.getInstance(context), and most of them
 * catch and log any exception.
 */
package com.ellaza.android.sdkota.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ellaza.android.sc.api.ApiProxy;
import com.ellaza.android.sc.api.OnTransferListener;
import com.ellaza.android.sdkota.model.DexInnerModel;
import com.ellaza.android.sdkota.model.DexModel;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class DexApiManager {
	
	private static String logTag = "mDexApiManager";

	/**
	 * Registry keyed by app key. Filled only by getInstance, and no entry is ever removed here.
	 */
	public static Hashtable<String, DexApiManager> MANAGERS = new Hashtable<String, DexApiManager>();

	/**
	 * Bound to the main looper, so every posted callback runs on the UI thread whatever thread
	 * core reports from.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The three listener maps are keyed by model name and hold one listener per model; registering
	 * again for the same model replaces the earlier listener.
	 */
	public Hashtable<String, ApiDexLoadResultListener> LOAD_LISTENER_INIT = new Hashtable<String, ApiDexLoadResultListener>();
	public Hashtable<String, ApiDexLoadResultListener> LOAD_LISTENER = new Hashtable<String, ApiDexLoadResultListener>();
	public Hashtable<String, ApiUpdateResultListener> UPDATE_LISTENER = new Hashtable<String, ApiUpdateResultListener>();
	private Context context;
	private DexUpdateManager core;

	private DexApiManager(Context context, String appKey, String authCode) {
		DexLog.log(logTag, "ThreadID=" + Thread.currentThread().getId() + "" + " ThreadName=" + Thread.currentThread().getName());
		this.context = context;
		// Every core event passes through this listener. It drops events for models with no
		// registered listener.
		this.core = new DexUpdateManager(context, appKey, authCode, new DexEventListener() {
			@Override
			public void onUpdateSuccess(
					final DexInnerModel innerDexModel) {
				DexLog.log(logTag, "onUpdateSuccess---innerDexModel=" + innerDexModel.toString() + " threadID=" + Thread.currentThread().getId() + ""
						+ " threadName=" + Thread.currentThread().getName());
				String modelName = innerDexModel.getName();
				String initFileName = innerDexModel.getInitFileName();
				String className = innerDexModel.getClassName();
				int modelType = innerDexModel.getModelType();
				// Callers get a DexModel built from the inner model's name, class name, init file
				// name and type, not the inner model itself.
				final DexModel model = new DexModel(modelName, className, initFileName,
						modelType);
				// The listener is looked up when the event arrives. A listener set after this
				// point but before a posted Runnable runs is not used for this event.
				final ApiUpdateResultListener listener = UPDATE_LISTENER.get(modelName);
				if (listener != null) {
					// The looper identity check tells whether the current thread is the main
					// thread.
					if (Looper.getMainLooper() == Looper.myLooper()) {
						// 主线程直接回调
						listener.onUpdateSuccess(model);
						DexLog.log(logTag, "onUpdateSuccess---innerDexModel=" + innerDexModel.toString()
								+ " UpdateResultListener=" + listener);
					} else {
						// 子线程回调的使用主线程的handler的post回调
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onUpdateSuccess(model);
									DexLog.log(logTag, "onUpdateSuccess---innerDexModel=" + innerDexModel.toString()
											+ " UpdateResultListener=" + listener);
								}
							});
						}
					}
				}
			}

			@Override
			public void onNoMatchMsg(final String model) {
				DexLog.log(logTag, "onNoMatchMsg---model=" + model + " threadID=" + Thread.currentThread().getId() + ""
						+ " threadName=" + Thread.currentThread().getName());
				final ApiUpdateResultListener listener = UPDATE_LISTENER
						.get(model);
				if (listener != null) {
					if (Looper.getMainLooper() == Looper.myLooper()) {
						// 主线程直接回调
						listener.onNoMatchMsg();
						DexLog.log(logTag, "onNoMatchMsg---model=" + model + " UpdateResultListener=" + listener);
					} else {
						// 子线程回调的使用主线程的handler的post回调
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onNoMatchMsg();
									DexLog.log(logTag, "onNoMatchMsg---model=" + model + " UpdateResultListener=" + listener);
								}
							});
						}
					}
				}
			}

			@Override
			public void onQueryFail(final String model, final int errorCode) {
				DexLog.log(logTag, "onQueryFail---model=" + model + " threadID=" + Thread.currentThread().getId() + ""
						+ " threadName=" + Thread.currentThread().getName());
				final ApiUpdateResultListener listener = UPDATE_LISTENER
						.get(model);
				if (listener != null) {
					if (Looper.getMainLooper() == Looper.myLooper()) {
						// 主线程直接回调
						listener.onQueryFail(model, errorCode);
						DexLog.log(logTag, "onQueryFail---model=" + model + " UpdateResultListener=" + listener);
					} else {
						// 子线程回调的使用主线程的handler的post回调
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onQueryFail(model, errorCode);
									DexLog.log(logTag, "onQueryFail---model=" + model + " UpdateResultListener=" + listener);
								}
							});
						}
					}
				}
			}

			@Override
			public void onUpdateError(final String model, final int errorCode) {
				DexLog.log(logTag, "onUpdateError---model=" + model + " errorCode=" + errorCode + " threadID=" + Thread.currentThread().getId() + ""
						+ " threadName=" + Thread.currentThread().getName());
				final ApiUpdateResultListener listener = UPDATE_LISTENER
						.get(model);
				if (listener != null) {
					if (Looper.getMainLooper() == Looper.myLooper()) {
						// 主线程回调
						listener.onUpdateError(errorCode);
						DexLog.log(logTag, "onUpdateError---model=" + model + " errorCode=" + errorCode + " UpdateResultListener=" + listener);
					} else {
						// 子线程回调的使用主线程的handler的post回调
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onUpdateError(errorCode);
									DexLog.log(logTag, "onUpdateError---model=" + model + " errorCode=" + errorCode + " UpdateResultListener=" + listener);
								}
							});
						}
					}
				}
			}

			@Override
			public void onDexFileNotExist(final DexInnerModel innerDexModel) {
				DexLog.log(logTag, "onDexFileNotExist---threadID=" + Thread.currentThread().getId() + ""
						+ " threadName=" + Thread.currentThread().getName() + " innerDexModel: " + innerDexModel);
				final String modelName = innerDexModel.getName();
				String initFileName = innerDexModel.getInitFileName();
				String className = innerDexModel.getClassName();
				int modelType = innerDexModel.getModelType();
				final DexModel model = new DexModel(modelName, className, initFileName,
						modelType);
				// Load events notify both maps, so a model registered through both loadDex and
				// loadDexWithInit gets the event twice, once per listener.
				if (Looper.getMainLooper() == Looper.myLooper()) {
					ApiDexLoadResultListener ResultListener = LOAD_LISTENER.get(modelName);
					if (ResultListener != null) {
						ResultListener.onDexFileNotExist(model);
					}
					ApiDexLoadResultListener ResultListenerWithInit = LOAD_LISTENER_INIT.get(modelName);
					if (ResultListenerWithInit != null) {
						ResultListenerWithInit.onDexFileNotExist(model);
					}
					DexLog.log(logTag, "onDexFileNotExist---ResultListener=" + ResultListener + "----ResultListenerWithInit=" + ResultListenerWithInit);
				} else {
					if (mainHandler != null) {
						// Unlike the update events, these Runnables look up the listeners when
						// they run. A listener registered between the post and the run therefore
						// receives the event.
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								ApiDexLoadResultListener ResultListener = LOAD_LISTENER.get(modelName);
								if (ResultListener != null) {
									ResultListener.onDexFileNotExist(model);
								}
								ApiDexLoadResultListener ResultListenerWithInit = LOAD_LISTENER_INIT
										.get(modelName);
								if (ResultListenerWithInit != null) {
									ResultListenerWithInit.onDexFileNotExist(model);
								}
								DexLog.log(logTag, "onDexFileNotExist---ResultListener=" + ResultListener + "----ResultListenerWithInit=" + ResultListenerWithInit);

							}
						});
					}
				}
			}

			@Override
			public void onWithOutUpdate(final String model) {
				DexLog.log(logTag, "onWithOutUpdate---model=" + model + " threadID=" + Thread.currentThread().getId() + ""
						+ " threadName=" + Thread.currentThread().getName());
				final ApiUpdateResultListener listener = UPDATE_LISTENER
						.get(model);
				if (listener != null) {
					if (Looper.getMainLooper() == Looper.myLooper()) {
						listener.onWithOutUpdate();
						DexLog.log(logTag, "onWithOutUpdate---model=" + model + " UpdateResultListener=" + listener);
					} else {
						if (mainHandler != null) {
							// 回调到UI线程
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									listener.onWithOutUpdate();
									DexLog.log(logTag, "onWithOutUpdate---model=" + model + " UpdateResultListener=" + listener);
								}
							});
						}
					}
				}
			}

			@Override
			public void onDexLoadSuccess(
					final DexInnerModel innerDexModel,
					final ClassLoader classLoader) {
				DexLog.log(logTag, "onDexLoadSuccess---threadID=" + Thread.currentThread().getId() + ""
						+ " threadName=" + Thread.currentThread().getName() + " innerDexModel : " + innerDexModel);
				final String modelName = innerDexModel.getName();
				String initFileName = innerDexModel.getInitFileName();
				String className = innerDexModel.getClassName();
				int modelType = innerDexModel.getModelType();
				final DexModel model = new DexModel(modelName, className, initFileName,
						modelType);
				if (Looper.getMainLooper() == Looper.myLooper()) {
					ApiDexLoadResultListener ResultListener = LOAD_LISTENER.get(modelName);
					if (ResultListener != null) {
						ResultListener.onDexLoadSuccess(model, classLoader);
					}
					ApiDexLoadResultListener ResultListenerWithInit = LOAD_LISTENER_INIT.get(modelName);
					if (ResultListenerWithInit != null) {
						ResultListenerWithInit.onDexLoadSuccess(model, classLoader);
					}
					DexLog.log(logTag, "onDexLoadSuccess---ResultListener=" + ResultListener + "----ResultListenerWithInit=" + ResultListenerWithInit);
				} else {
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								ApiDexLoadResultListener ResultListener = LOAD_LISTENER.get(modelName);
								if (ResultListener != null) {
									ResultListener.onDexLoadSuccess(model, classLoader);
								}
								ApiDexLoadResultListener ResultListenerWithInit = LOAD_LISTENER_INIT.get(modelName);
								if (ResultListenerWithInit != null) {
									ResultListenerWithInit.onDexLoadSuccess(model, classLoader);
								}
								DexLog.log(logTag, "onDexLoadSuccess---ResultListener=" + ResultListener + "----ResultListenerWithInit=" + ResultListenerWithInit);
							}
						});

					}
				}
			}

			@Override
			public void onDexExecuteFail(final String errorMsg, final DexInnerModel innerDexModel) {
				DexLog.log(logTag, "onDexExecuteFail---threadID=" + Thread.currentThread().getId() + ""
						+ " threadName=" + Thread.currentThread().getName() + " innerDexModel : " + innerDexModel + "-------errorMsg: " + errorMsg);
				final String modelName = innerDexModel.getName();
				String initFileName = innerDexModel.getInitFileName();
				String className = innerDexModel.getClassName();
				int modelType = innerDexModel.getModelType();
				final DexModel model = new DexModel(modelName, className, initFileName,
						modelType);
				if (Looper.getMainLooper() == Looper.myLooper()) {
					ApiDexLoadResultListener ResultListener = LOAD_LISTENER.get(modelName);
					if (ResultListener != null) {
						ResultListener.onDexExecuteFail(errorMsg, model);
					}
					ApiDexLoadResultListener ResultListenerWithInit = LOAD_LISTENER_INIT.get(modelName);
					if (ResultListenerWithInit != null) {
						ResultListenerWithInit.onDexExecuteFail(errorMsg, model);
					}
					DexLog.log(logTag, "onDexExecuteFail---ResultListener=" + ResultListener + "----ResultListenerWithInit=" + ResultListenerWithInit);
				} else {
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								ApiDexLoadResultListener ResultListener = LOAD_LISTENER.get(modelName);
								if (ResultListener != null) {
									ResultListener.onDexExecuteFail(errorMsg, model);
								}
								ApiDexLoadResultListener ResultListenerWithInit = LOAD_LISTENER_INIT.get(modelName);
								if (ResultListenerWithInit != null) {
									ResultListenerWithInit.onDexExecuteFail(errorMsg, model);
								}
								DexLog.log(logTag, "onDexExecuteFail---ResultListener=" + ResultListener + "----ResultListenerWithInit=" + ResultListenerWithInit);
							}
						});

					}
				}
			}
		});
	}

	/**
	 * Double-checked lookup: the unsynchronized get is the fast path, and the second get inside
	 * the class lock stops two threads from building two instances for the same key. Only the
	 * first call's context and authCode are used; later calls with the same appKey get that
	 * instance and their arguments are ignored. A null appKey makes Hashtable.get throw
	 * NullPointerException.
	 */
	public static DexApiManager getInstance(Context context, String appKey, String authCode) {
		DexApiManager instance = MANAGERS.get(appKey);
		if (instance == null) {
			synchronized (DexApiManager.class) {
				if ((instance = MANAGERS.get(appKey)) == null) {
					instance = new DexApiManager(context, appKey, authCode);
					MANAGERS.put(appKey, instance);
				}
			}
		}
		return instance;
	}

	public void setApiUpdateResultListener(String model,
			ApiUpdateResultListener listener) {
		// listener.hashCode() in the log throws NullPointerException for a null listener, before
		// anything is stored.
		DexLog.log("AQ", "setApiUpdateResultListener---model=" + model + " listenerHash=" + listener.hashCode());
		UPDATE_LISTENER.put(model, listener);
	}

	/**
	 * 加载Dex文件
	 *
	 * @param model
	 *            要更新使用的数据的款型
	 * @param className
	 *            类名
	 * @param listener
	 *            Api Dex文件加载结果回调的接口
	 */
	public void loadDex(String model, String className,
			ApiDexLoadResultListener listener) {
		// The listener is stored before core.loadDex runs, so an event that core delivers
		// synchronously on the main thread during that call reaches it. A null listener makes the
		// put throw before the load is requested.
		if (core != null) {
			LOAD_LISTENER.put(model, listener);
			core.loadDex(model, className);
			DexLog.log(logTag, "loadDex---model="+model+" className="+className+" ApiDexLoadResultListener="+listener);

		}
	}

	public void loadDexWithInit(String model, String initFileName,
			String className, ApiDexLoadResultListener listener) {
		if (core != null) {
			// Stored in the init map, separate from loadDex's map, so one model can hold a
			// listener in each and both are notified.
			LOAD_LISTENER_INIT.put(model, listener);
			core.loadDexWithInit(model, initFileName, className);
			DexLog.log(logTag, "loadDex---model="+model+" initFileName="+initFileName+" className="+className+" ApiDexLoadResultListener="+listener);
		}
	}
	
	/**
	 * 查询接口,不需要传入参数
	 *
	 * @param model
	 *            要更新使用的数据的款型
	 */
	public void query(String model) {
		if (core != null) {
			// Runs on the caller's thread with no parameter list and real-time off.
			core.query(model, null, false);
		}
	}
	
	/**
	 * 查询接口,不需要传入参数
	 *
	 * @param model
	 *            要更新使用的数据的款型
	 * @param isRealTime
	 * 			  是否实时更新
	 */
	
	public void query(String model,boolean isRealTime) {
		if (core != null) {
			core.query(model, null, isRealTime);
			DexLog.log(logTag, "query---model="+model);
		}
	}
	
	public static String getLogTag() {
		return logTag;
	}

	/**
	 * 查询接口,需要传入参数,在新线程中执行.
	 *
	 * @param model
	 *            要更新使用的数据的款型
	 */
	public void query(final String model, final List<Map<String, String>> mapList) {
		if (core != null) {
			// Each call starts a new thread. Results that core reports during this call therefore
			// come off the main thread and are posted through mainHandler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					core.query(model, mapList, false);
				}
			}).start();
		}
	}
	
	/**
	 * 查询接口,需要传入参数,在新线程中执行.
	 *
	 * @param model
	 *            要更新使用的数据的款型
	 * @param isRealTime
	 * 			  是否实时更新
	 */
	public void query(final String model, final List<Map<String, String>> mapList, final boolean isRealTime) {
		if (core != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					core.query(model, mapList, isRealTime);
					// The log runs after the query returns. A null mapList throws here on the
					// worker thread, after the query has already been sent.
					DexLog.log(logTag, "query---model="+model+" mapList="+mapList.toString());
				}
			}).start();
		}
	}

	/**** 以下是api的 ***/
	public void addURLStr(String urlStr) {
		// The ApiProxy wrappers below share one pattern: log whether a context exists, return if
		// it is null, fetch ApiProxy.getInstance(context) for each call, and log instead of
		// rethrow any exception.
		DexLog.log(logTag, "addURLStr " + " (mContext != null )="+(context != null));
		try {
			if (context == null) {
				DexLog.log(logTag, "addURLStr  fail");
				return;
			}
			ApiProxy.getInstance(context).addURL(urlStr);
		} catch (Exception e) {
			DexLog.logError(logTag, "addURLStr err=", e);
		}
	}

	public void cancelProxy() {
		DexLog.log(logTag, "cancelProxy " + " (mContext != null )="+(context != null));
		try {
			if (context == null) {
				DexLog.log(logTag, "cancelProxy  fail");
				return;
			}
			// Stops only the ApiProxy side. stop() stops only core.
			ApiProxy.getInstance(context).stop();
		} catch (Exception e) {
			DexLog.logError(logTag, "cancelProxy err=", e);
		}
	}

	public void setAppVersionName(String version) {
		DexLog.log(logTag, "setAppVersionName " + " (mContext != null )="+(context != null));
		try {
			if (context == null) {
				DexLog.log(logTag, "setAppVersionName  fail");
				return;
			}
			ApiProxy.getInstance(context).setLogPath(version);
		} catch (Exception e) {
			DexLog.logError(logTag, "setAppVersionName err=", e);
		}
	}

	public void setProxy(String proxyIP, int port) {
		DexLog.log(logTag, "setProxy " + " (mContext != null )="+(context != null)+"   host="+proxyIP+"   port="+port);
		try {
			if (context == null) {
				DexLog.log(logTag, "setProxy  fail");
				return;
			}
			ApiProxy.getInstance(context).setProxy(proxyIP, port);
		} catch (Exception e) {
			DexLog.logError(logTag, "setProxy err=", e);
		}
	}

	public void setTransferListener(final OnOTATransferListener listener) {
		DexLog.log(logTag, "setTransferListener " + " (mContext != null )="+(context != null));
		if (context != null) {
			// Adapts the caller's OnOTATransferListener to ApiProxy's OnTransferListener by
			// passing all three values through. Unlike its siblings, this method has no try/catch,
			// and a null listener fails only when a response arrives.
			OnTransferListener transferListener = new OnTransferListener() {
				@Override
				public void onTransferResponse(String s, int i, byte[] b) {
					listener.onTransferResponse(s, i, b);
				}
			};
			ApiProxy.getInstance(context).setTransferListener(transferListener);
		}else {
			DexLog.log(logTag, "setTransferListener  fail");
		}
	}

	public void setUserID(String userID) {
		DexLog.log(logTag, "setUserID " + " (mContext != null )="+(context != null));
		try {
			if (context == null) {
				DexLog.log(logTag, "setUserID  fail");
				return;
			}
			ApiProxy.getInstance(context).setUserID(userID);
		} catch (Exception e) {
			DexLog.logError(logTag, "setUserID err=", e);
		}
	}

	public void start(String key) {
		// Core is started even when context is null. The proxy part is skipped in that case.
		if (core != null) {
			core.start();
		}
		try {
			if (context != null) {
				// The key is handed to ApiProxy before its start() call, so the proxy is already
				// configured when it starts.
				ApiProxy.getInstance(context).setAppKey(key);
				ApiProxy.getInstance(context).start();
			}
		} catch (Exception e) {
			DexLog.logError(logTag, "start err=", e);
		}
	}

	public void stop() {
		if (core != null) {
			core.stop();
		}
	}

	public void transferData(int businessID, String tag, byte[] data,
			boolean isRealTime) {
		// data.length is read before the try block, so a null array throws NullPointerException to
		// the caller instead of being caught and logged.
		DexLog.log(logTag, "transferData " + " (mContext != null )="+(context != null)+"   businessID="+businessID+"  tag="+tag+"  data.length="+data.length+"  isRealTime="+isRealTime);
		try {
			if (context == null) {
				DexLog.log(logTag, "transferData  fail");
				return;
			}
			ApiProxy.getInstance(context).transferData(businessID, tag, data, isRealTime);
		} catch (Exception e) {
			DexLog.logError(logTag, "transferData err=", e);
		}
	}




}
