/*
 * Asks the patch server whether an update exists for a set of models and reports the answer
 * through PatchListener. queryPatch joins ckey, deviceId, model and version as query pairs and
 * signs that text with a caller-supplied RSA private key. It then POSTs the same fields plus the
 * signature as JSON, adding any extra headers. The reply is parsed twice: parseResponseBody reads
 * the outer status envelope, and for status 200 parseQueryResponse reads the patch details from
 * its data string. Envelope outcomes are posted to the main looper, while a non-200 HTTP code
 * reaches onQueryFailed on the response thread.
 */
package com.ellaza.android.sdkota.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.ellaza.android.guid.GUIDController;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PatchQueryController {

    private PatchListener listener;
    private Context      context;
    private boolean started;
    private List<RetryInfo> retryInfoList = new ArrayList<>();

    public PatchQueryController(Context mContext,PatchListener listener) {
        this.context = mContext;
        this.listener = listener;
    }

    public void start() {
    	if (started) {
			return;
		}
    	started = true;
    }

    public void stop() {
    	started = false;
    }

	/**
	 * Because the handler is bound to the main looper, handleMessage runs on the main thread
	 * whatever thread sends; only message code 0 is acted on.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					RetryInfo retryInfo = (RetryInfo) msg.obj;
					if (retryInfo != null) {
						DexLog.log("ChannelCtrl", "retryQueryPatch mHandler retryInfo.getRetryNum==" +
								retryInfo.getRetryNum());
						DexLog.log("ChannelCtrl", "retryQueryPatch mHandler retryInfo==" + retryInfo.toString());
						retryInfo.setRetryNum(retryInfo.getRetryNum() + 1);
						queryPatch(null, null, null, null, null);
					}
					break;
				default:
					break;
			}
		}
	};


	/**
     * 检查更新
     * @param appKey 用户标识
     * @param versionName 版本名称
     * @param privateKey 签名用私钥
     * @param modelList 需要查询更新的model
     * @param extraHeaders 拓展参数头
     */
    public final void queryPatch(final String appKey, final String versionName, String privateKey, final String modelList, final List<Map<String,String>> extraHeaders) {
        final HttpHandler request = new HttpRequestImpl(context);
        // The GUID is fetched once so that the signed text and the JSON body carry the same
        // deviceId.
        String randomGUID = GUIDController.getRandomGUID(context.getApplicationContext());
        // Field order is fixed and nulls concatenate as the text null; for appKey k, guid g,
        // models m and version 1.0 the signed text is ckey=k&deviceId=g&model=m&version=1.0.
        String beforeSign = "ckey=" + appKey + "&deviceId=" + randomGUID + "&model=" + modelList + "&version=" + versionName;
        DexLog.log("ChannelCtrl", "signBody : " +  beforeSign);

        String sign = null;
        try {
        	// privateKey must be Base64 of a PKCS#8 key; a decode, key or signing failure is
        	// caught and leaves sign null, and the query is still sent.
        	byte[] keyBytes = Base64.decode(privateKey, Base64.DEFAULT);
			//生成私钥
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec( keyBytes );
        	// Any provider that has RSA serves; newer Android releases no longer give Bouncy
        	// Castle's.
        	KeyFactory keyFactory = KeyFactory.getInstance("RSA");
         	PrivateKey privateK = keyFactory.generatePrivate(priPKCS8);

            //实例化Signature
            Signature signature = Signature.getInstance("SHA1WithRSA");
            //初始化Signature
            signature.initSign(privateK);
            //更新
            signature.update(beforeSign.getBytes("UTF-8"));
            //签名
            byte[] result = signature.sign();
			sign = Base64.encodeToString(result,Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
			DexLog.log("ChannelCtrl", "queryPatch signByPrivateKey called with: " + e);
		}

		DexLog.log("ChannelCtrl", "sign : " + sign);

        // appKey is used as given, so it appears both in the path and in the ckey field. The
        // system property sdkota.ota.url points the query at another server.
        final String queryURL = System.getProperty("sdkota.ota.url", "https://ota.example/fota/api/v1/c/") + appKey;
        DexLog.log("ChannelCtrl", "queryURL : " + queryURL);
        request.setRequest(queryURL, HttpHandler.RequestType.POST);
        request.setCacheMode(HttpHandler.CacheMode.NOCACHE);
        JSONObject postDataJson = new JSONObject();
        try {
            postDataJson.put("ckey", appKey);
            postDataJson.put("model", modelList);
            postDataJson.put("version", versionName);
            postDataJson.put("deviceId", randomGUID);
            // JSONObject.put with a null value drops the key, so a failed signature yields a body
            // with no sign field.
            postDataJson.put("sign", sign);
        } catch (Exception e) {
			DexLog.log("ChannelCtrl", "queryPatch postDataJson put called  with: " + e);
        }

        // Every entry of every map is added in list order; a null or empty list adds nothing.
        if (extraHeaders != null && !extraHeaders.isEmpty()) {
			for (Map<String, String> header : extraHeaders) {
				for (Map.Entry<String, String> entry : header.entrySet()) {
					DexLog.log("ChannelCtrl","queryPatch addHeader key: "+ entry.getKey() +"  value : " + entry.getValue());
					request.addHeader(entry.getKey(),entry.getValue());
				}
			}
		}

        request.setPostBody(postDataJson.toString().getBytes());
        request.setListener(new HttpHandler.ResponseListener() {
            @Override
            public final void onResponse(final int code, String msg, byte[] body) {
				DexLog.log("ChannelCtrl", "queryPatch onResponse model:" +modelList + ",code: " + code + "  body : " + (body==null?"null":new String(body)));
				try {

					// Dispatch has two levels: the HTTP code first, then the status inside the
					// JSON envelope.
					switch (code) {
						case 200:
							// parseResponseBody never returns null: a null or unparsable body
							// yields status 0, and a body without status yields -1; both fall to
							// the default branch and onError with a possibly null msg.
							final ResponseBody responseBody = PatchQueryController.parseResponseBody(body);
							switch (responseBody.getStatus()){
								// Envelope statuses map as 501 not found, 502 recalled, 503
								// removed and 200 found.
								case 502:
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											listener.onPatchRecalled(modelList);
										}
									});
									break;
								case 503:
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											listener.onPatchRemoved(modelList);
										}
									});
									break;
								case 501:
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											listener.onPatchNotFound(modelList);
										}
									});
									break;
								case 200:
									// Data that is absent, JSON null or the literal text null ends
									// the query with no callback at all.
									if (responseBody.getData() != null && !responseBody.getData().equals("null")) {
										final QueryResponse queryResponse = PatchQueryController.parseQueryResponse(responseBody.getData());


										// Posting to the main looper makes the listener callback
										// run on the main thread.
										final Handler timerHandler = new Handler(Looper.getMainLooper());
										timerHandler.post(new Runnable() {
											@Override
											public void run() {
												listener.onPatchFound(modelList, queryResponse);
											}
										});
									}
									break;
								default:
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											listener.onError(responseBody.getMsg());
										}
									});
									break;
							}

							break;
						default:
							// Unlike the envelope cases, this call is not posted, so it runs on
							// the response thread.
							listener.onQueryFailed(modelList,code);
							break;
					}
				} catch (Exception e) {
					DexLog.log("ChannelCtrl", "jsonObject : " + e);
				}
            }
        });
        request.executeInGroup();
    }

    /**
     * Absent or JSON-null fields become status -1, msg and data null, and timestamp 0. Values go
     * through toString, so 200 and "200" both parse. A body that is not JSON returns status 0 with
     * null fields, while a NumberFormatException propagates to the caller.
     */
    private static ResponseBody parseResponseBody(byte[] body) {
		ResponseBody responseBody = new ResponseBody();
		try {
			JSONObject jsonObject = null;
			if (body != null){
				jsonObject = new JSONObject(new String(body));
				Integer status = !jsonObject.isNull("status") ? Integer.valueOf(jsonObject.get("status").toString()) : -1;
				String msg =  !jsonObject.isNull("msg") ? jsonObject.get("msg").toString() : null;
				// A nested object is kept as its JSON text, for parseQueryResponse to read later.
				String data =   !jsonObject.isNull("data") ? jsonObject.get("data").toString() : null;
				long timestamp = !jsonObject.isNull("timestamp") ? Long.valueOf(jsonObject.get("timestamp").toString()) : 0;
				responseBody.setStatus(status);
				responseBody.setMsg(msg);
				responseBody.setData(data);
				responseBody.setTimestamp(timestamp);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			DexLog.log("ChannelCtrl", "parseBody called with : " + e);
		}

		return responseBody;
	}

    /**
     * Absent or null fields get the same defaults as in parseResponseBody: -1 for numbers and null
     * for text. Setters run only after every read, so a JSONException leaves all fields at 0 or
     * null.
     */
    private static QueryResponse parseQueryResponse(String data) {
		QueryResponse queryResponse = new QueryResponse();
		try {

			JSONObject jsonObject = new JSONObject(data);

			int  checkReslut = !jsonObject.isNull("check_result") ? Integer.valueOf(jsonObject.get("check_result").toString()) : -1;
			int  size = !jsonObject.isNull("size") ? Integer.valueOf(jsonObject.get("size").toString()) : -1;
			String url = !jsonObject.isNull("url") ? String.valueOf(jsonObject.get("url")) : null;
			String vehicle_type = !jsonObject.isNull("vehicle_type") ? String.valueOf(jsonObject.get("vehicle_type")) : null;
			String model = !jsonObject.isNull("model") ? String.valueOf(jsonObject.get("model")) : null;
			int version = !jsonObject.isNull("version") ? Integer.valueOf(jsonObject.get("version").toString()) : -1;
			String md5 = !jsonObject.isNull("md5") ? String.valueOf(jsonObject.get("md5")) : null;
			String summary = !jsonObject.isNull("summary") ? String.valueOf(jsonObject.get("summary")) : null;
			String description = !jsonObject.isNull("description") ? String.valueOf(jsonObject.get("description")) : null;

			queryResponse.setCheckResult(checkReslut);
			queryResponse.setSize(size);
			queryResponse.setUrl(url);
			queryResponse.setVehicleType(vehicle_type);
			queryResponse.setVersion(version);
			queryResponse.setModel(model);
			queryResponse.setMd5(md5);
			queryResponse.setSummary(summary);
			queryResponse.setDescription(description);


		} catch (JSONException e) {
			e.printStackTrace();
			DexLog.log("ChannelCtrl", "parseBody called with : " + e);
		}

		return queryResponse;
	}

}
