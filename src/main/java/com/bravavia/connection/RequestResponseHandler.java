/*
 * Builds SOAP envelopes for the device and agency operations and posts them, and calls the JSON
 * API through HttpConnection. Each public SOAP method passes its URL, its operation name and name,
 * value pairs to callSoap, which returns the raw response stream. The JSON methods add their
 * parameters to the query string in callJson. They read the reply with Gson into a
 * NotificationListContainer.
 */
package com.bravavia.connection;

import android.content.Context;
import android.text.TextUtils;

import com.bravavia.beans.NotificationListContainer;
import com.bravavia.constant.Constant;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Calls the SOAP service at Constant.BASE_URL and the JSON API at Constant.BASE_URL_JSON. A SOAP
 * call returns the response body, or null when the server does not answer; the callers unescape
 * and parse it with getDomElement and getValue.
 */
public class RequestResponseHandler {

	public InputStream getAgencies(Context ctx) {
		// The device id is read from preferences here rather than passed in.
		return callSoap(Constant.REGISTERED_AGENCIES_URL, "GetRegisteredAgencies", "DeviceID", Constant.getDeviceIdFromPref(ctx));
	}

	public InputStream getAuthCodeResult(String deviceId, String registrationId, String cellNumber, String authCode) {
		return callSoap(Constant.AUTHCODE_URL, "RegisterDevice", "DeviceID", deviceId, "RegistrationID", registrationId,
				"CellNumber", cellNumber, "AuthCode", authCode);
	}

	public InputStream getPriorAlerts(String deviceId, String agencyCode, String deviceType) {
		return callSoap(Constant.GET_PRIOR_ALERT_URL, "GetPriorAlerts", "DeviceID", deviceId, "AgencyCode", agencyCode, "DeviceType", deviceType);
	}

	public InputStream getNotificationDetail(String notificationId, String agencyId) {
		return callSoap(Constant.GET_DETAIL_INFO_URL, "GetNotification", "NotificationID", notificationId, "AgencyID", agencyId);
	}

	public InputStream getSetAlertSettingResponse(String deviceId, String badges, String soundFile, String agencyCode) {
		return callSoap(Constant.SET_ALERT_SETTINGS_URL, "SetAlertSettings", "DeviceID", deviceId, "Badges", badges, "SoundFile", soundFile,
				"AgencyCode", agencyCode);
	}

	public InputStream getSetAgencyStatusResponse(String deviceId, String status, String agencyCode) {
		return callSoap(Constant.SET_AGENCY_STATUS_URL, "SetAgencyStatus", "DeviceID", deviceId, "Status", status, "AgencyCode", agencyCode);
	}

	public InputStream getDeleteAgencyResponse(String deviceId, String agencyCode) {
		return callSoap(Constant.DELETE_AGENCY_URL, "DeleteAgency", "DeviceID", deviceId, "AgencyCode", agencyCode);
	}

	public InputStream updateGcmRegistrationId(String registrationId, String deviceId) {
		// The registration id is the first argument but is sent as Token, after DeviceID.
		return callSoap(Constant.REGISTRATION_UPDATE_URL, "UpdateToken", "DeviceID", deviceId, "Token", registrationId);
	}

	/**
	 * Posts op's envelope, its children given as name, value pairs, to the op's url.
	 */
	private InputStream callSoap(String url, String op, String... params) {
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
		// The operation element takes Constant.SOAPAction as its namespace, the same value that
		// prefixes the SOAPAction header below.
		body.append("<").append(op).append(" xmlns=\"").append(Constant.SOAPAction).append("\">");
		// params must come in name, value pairs, because an odd count makes params[i + 1] run past
		// the end. Each pair becomes <name>value</name>; for example, DeviceID and "a<b" give
		// <DeviceID>a&lt;b</DeviceID>.
		for (int i = 0; i < params.length; i += 2) {
			body.append("<").append(params[i]).append(">").append(escape(params[i + 1]))
					.append("</").append(params[i]).append(">");
		}
		body.append("</").append(op).append("></soap:Body></soap:Envelope>");
		Constant.print("RequestResponseHandler " + op + ": " + body);
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			DefaultHttpClient client = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(url);
			// The header is the namespace followed directly by op, for example Constant.SOAPAction
			// + "GetPriorAlerts".
			httppost.setHeader("SOAPAction", Constant.SOAPAction + op);
			StringEntity entity = new StringEntity(body.toString(), "utf-8");
			entity.setContentType("text/xml; charset=utf-8");
			httppost.setEntity(entity);
			HttpResponse httpresponse = client.execute(httppost);
			// The stream is returned unread and unclosed, for the caller to read. Any exception,
			// including a timeout after 10000 ms, yields null instead.
			return httpresponse.getEntity().getContent();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String escape(String value) {
		if (value == null)
			return "";
		// & is replaced first, because doing it last would turn the &lt; just written into
		// &amp;lt;. A null value becomes an empty element.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public Document getDomElement(String xml) {
		try {
			// Text that is not well-formed XML gives null rather than an exception.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The text of item's first child element named tag, or "" when it has none.
	 */
	public String getValue(Element item, String tag) {
		// getElementsByTagName searches all descendants in document order, not only direct
		// children, so the first match may be nested deeper.
		NodeList nl = item.getElementsByTagName(tag);
		if (nl.getLength() == 0)
			return "";
		return nl.item(0).getTextContent();
	}

	/**
	 * The list of all notifications for an empty id, else the detail of that notification; null
	 * when the API does not answer.
	 */
	public NotificationListContainer getAllNotifications(Context ctx, String notificationId) {
		String json;
		// A null or an empty id both take the list URL; only a non-empty id adds the id parameter.
		if (TextUtils.isEmpty(notificationId))
			json = callJson(ctx, Constant.GET_ALL_NOTIFICATION_JSON_URL, null);
		else
			json = callJson(ctx, Constant.GET_NOTIFICATION_DETAIL_JSON_URL, Collections.singletonMap("id", notificationId));
		if (json == null)
			return null;
		return new Gson().fromJson(json, NotificationListContainer.class);
	}

	/**
	 * Returns the API's success value, "1" when the change was stored.
	 */
	public String enableDisableNotificationApi(Context ctx, Map<String, String> params) {
		String json = callJson(ctx, Constant.ENABLE_DISABLE_NOTIFICATION_JSON, params);
		if (json == null)
			return null;
		// The reply is read with the same container class as the list, and only its success field
		// is used.
		return new Gson().fromJson(json, NotificationListContainer.class).getSuccess();
	}

	public void callInsertDeviceInfo(Context ctx, Map<String, String> params) {
		// The reply is ignored, so a missing network or a missing answer goes unreported.
		callJson(ctx, Constant.INSERT_DEVICE_INFO_JSON_URL, params);
	}

	public void updateDeviceTokenOnPhp(Context ctx, Map<String, String> params) {
		callJson(ctx, Constant.UPDATE_DEVICE_TOKEN_JSON, params);
	}

	/**
	 * The API takes its parameters in the query string; null with no network or no answer.
	 */
	private String callJson(Context ctx, String url, Map<String, String> params) {
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet())
				url = url + "&" + encode(param.getKey()) + "=" + encode(param.getValue());
		}
		HttpConnection connection = HttpConnection.create_connection(url, ctx);
		if (connection == null)
			return null;
		return connection.get_Json_String(url);
	}

	private static String encode(String value) {
		try {
			// A null value is sent as empty, and URLEncoder turns a space into +, so "a b" is sent
			// as a+b.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
