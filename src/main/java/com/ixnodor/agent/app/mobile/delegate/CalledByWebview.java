/*
 * Takes JSON text through four entry methods, each run only while MobileDispatcher.mServerConfig
 * is present with isOpenWebview set, and turns it into click, Ajax, error and page-timing records
 * that are written through MobileDispatcher.dbinsert. Each handler runs the text through
 * replaceData, parses it with org.json, checks a "type" field where one is required, reads
 * "payload", and fills event objects stamped with IxnodorTimer time and this instance's className.
 * Parse failures are logged and swallowed, so callers never see an exception. State kept across
 * calls is className, the instance field requestid written by handleResource, and the static
 * MUserEvent.globalUserEvent written by handleonClick.
 */
package com.ixnodor.agent.app.mobile.delegate;

import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.app.mobile.events.MH5ErrorEvent;
import com.ixnodor.agent.app.mobile.events.MH5ResourceTimingEvent;
import com.ixnodor.agent.app.mobile.events.MUserEvent;
import com.ixnodor.agent.app.mobile.events.MWebViewAjaxEvent;
import com.ixnodor.agent.app.mobile.events.MWebViewResourceEvent;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;
import com.ixnodor.agent.app.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CalledByWebview {
    /**
     * Copied into each record as sender_name (clicks) or target_name (Ajax, error and resource
     * records); stays empty when the no-argument constructor is used.
     */
    public String className = "";
    /**
     * Written only by handleResource after a full navigation-timing parse and never cleared, so
     * later resource records from the same instance reuse that id instead of drawing a new one.
     */
    public String requestid = null;
    public CalledByWebview() {}
    public CalledByWebview(String className) {
        this.className = className;
    }

    /**
     * When the config is missing or isOpenWebview is false the data is dropped without any log
     * line; the same gate applies to the other three entry methods, and each handler runs on the
     * caller's thread.
     */
    public void send(String data) {
        if(MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenWebview){
            CLog.i("[IXNODOR]","WebView onClick --------- JS Callback Data:"+data);
            handleonClick(data);
        }
    }
    public void ajaxsend(String data) {
        if(MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenWebview) {
            CLog.i("[IXNODOR]", "WebView Ajax ---------- JS Callback Data:" + data);
            handleAjax(data);
        }
    }
    public void ressend(String data) {
        if(MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenWebview)  {
            CLog.i("[IXNODOR]", "WebView Resource -------- JS Callback Data : "+data);
            handleResource(data);
        }
    }
    public void errsend(String data) {
        if(MobileDispatcher.mServerConfig != null && MobileDispatcher.mServerConfig.isOpenWebview)  {
            CLog.i("[IXNODOR]", "WebView Error ----------- JS Callback Data : "+data);
            handleError(data);
        }
    }

    // H5 ClickEvent Callback
    public void handleonClick(String data) {
        try {
            String eventName = "web_click";
            // A null argument becomes an empty string here, which cannot parse as a JSON value, so
            // the outer catch logs it.
            String  jsondata = replaceData(data);
            // 将数据转换为Json格式
            JSONObject objson = (JSONObject) new JSONTokener(jsondata).nextValue();
            // 获取payload层数据
            JSONObject datas  = objson.getJSONObject("payload");

            String linkText = null;
            String linkUrl = null;
            // A missing "linkText" stays null and linkUrl is still read; a missing "linkUrl"
            // stays null, so link_url becomes "N".
            try {
                linkText = datas.optString("linkText", null);
                linkUrl = datas.getString("linkUrl");
            } catch (Exception e) {
                CLog.e("[IXNODOR]",e.getMessage());
            }
            // Any newline characters left after parsing become spaces so the label and URL stay on
            // one line in the stored record.
            if(linkText != null)
                linkText = linkText.replace('\n',' ');
            if(linkUrl != null) {
                linkUrl = linkUrl.replace('\n',' ');
            }

            MUserEvent webuserevent = new MUserEvent();
            // 事件类型
            webuserevent.event_type = eventName;
            // 事件出现时刻
            webuserevent.timestamp = IxnodorTimer.getIxnodorTimeMilli();

            webuserevent.action_name = eventName;
            // With linkText "Buy", action_tile is "Buy" and event_tag is "web_Buy"; with no
            // linkText both become "web_click".
            webuserevent.action_tile = (linkText == null) ? eventName : linkText;
            webuserevent.event_tag = (linkText != null) ? "web_"+linkText:eventName;
            webuserevent.sender_name = className;
            webuserevent.superview_name = "";
            // Taken from MobileDispatcher's current static value at the time the click is handled,
            // not from this instance.
            webuserevent.target_name = MobileDispatcher.currViewClassName;
            webuserevent.link_url = (linkUrl == null) ? "N" : linkUrl;

            //数据新增
            MobileDispatcher.dbinsert(webuserevent.toString(), "nest_event_tracking", webuserevent, 0);

            // Set only after dbinsert returns normally, so a failed insert leaves the previous
            // click in place.
            MUserEvent.globalUserEvent = webuserevent;

        } catch (Exception e) {
            e.printStackTrace();
            CLog.e("[IXNODOR]","WebView onClick Error : "+e.getMessage());
        }
    }

    // H5 Ajax Callback
    public void handleAjax(String data) {
        try {
            String  jsondata = replaceData(data);
            // 将数据转换为Json格式
            JSONObject json = new JSONObject(jsondata);
            // A missing or null "type" and any type other than "ixnodor_monitor_ajax" are
            // ignored silently. This handler accepts only the Ajax type, while the error and
            // resource handlers accept only "ixnodor_monitor".
            if(json.isNull("type"))
                return;
            String type = json.optString("type",null);
            if (type == null || !type.equals("ixnodor_monitor_ajax"))
                return ;
            // A missing "payload" object throws here and ends the handler in the outer catch.
            JSONObject payload = json.getJSONObject("payload");
            String pageurl = payload.optString("url","");
            String domain = payload.optString("domain","");
            String uri = payload.optString("uri","");
            if(domain.equals("") && !pageurl.equals(""))
                domain = pageurl;
            if(payload.isNull("events"))
                return ;
            JSONArray events = payload.getJSONArray("events");
            if(events.length() <= 0)
                return ;
            // The per-event try lets one malformed entry be logged and skipped while the rest of
            // the array is still stored, each as its own row with a fresh request_id.
            for(int i=0;i<events.length();i++) {
                try {
                    JSONObject event = events.getJSONObject(i);
                    MWebViewAjaxEvent ajaxEvent = new MWebViewAjaxEvent();
                    ajaxEvent.request_id = StringUtil.getUniqueID();
                    ajaxEvent.target_name = className;
                    ajaxEvent.link_url = pageurl;
                    ajaxEvent.domain = domain;
                    ajaxEvent.uri = uri;
                    // The record timestamp is the time this entry is processed, taken per event,
                    // while the browser-supplied times below are converted separately.
                    ajaxEvent.timestamp = IxnodorTimer.getIxnodorTimeMilli();
                    ajaxEvent.eve_type = event.optString("eve_type","");
                    ajaxEvent.req_url = event.optString("req_url","");
                    ajaxEvent.req_method = event.optString("req_method","");
                    ajaxEvent.is_asyn = event.optBoolean("is_asyn",false);
                    // Browser-supplied times are passed through getIxnodorTimeMilli. A missing
                    // field is passed in as 0.
                    ajaxEvent.req_time = IxnodorTimer.getIxnodorTimeMilli(event.optLong("req_time", 0));
                    ajaxEvent.req_size = event.optLong("req_size", 0);
                    ajaxEvent.firstbyte_time = IxnodorTimer.getIxnodorTimeMilli(event.optLong("firstbyte_time", 0));
                    ajaxEvent.lastbyte_time = IxnodorTimer.getIxnodorTimeMilli(event.optLong("lastbyte_time", 0));
                    ajaxEvent.cb_start_time = IxnodorTimer.getIxnodorTimeMilli(event.optLong("cb_start_time", 0));
                    ajaxEvent.cb_end_time = IxnodorTimer.getIxnodorTimeMilli(event.optLong("cb_end_time", 0));
                    ajaxEvent.res_time = IxnodorTimer.getIxnodorTimeMilli(event.optLong("res_time", 0));
                    ajaxEvent.rep_code = event.optInt("rep_code",0);
                    ajaxEvent.code_text = event.optString("code_text", "");
                    ajaxEvent.rep_size = event.optLong("rep_size", 0);
                    ajaxEvent.timeout = event.optLong("timeout", 0);
                    ajaxEvent.is_err = event.optInt("is_err", 0);

                    CLog.i("[IXNODOR]","H5 Ajax Data : "+ajaxEvent.toString());
                    MobileDispatcher.dbinsert(ajaxEvent.toString(), "nest_ajax_tracking", ajaxEvent, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CLog.e("[IXNODOR]","WebView Ajax Parse Events Error : "+ex.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CLog.e("[IXNODOR]","WebView Ajax Parse Error : "+e.getMessage());
        }
    }

    // H5 Error Callback
    public void handleError(String data) {
        try {
            String  jsondata = replaceData(data);
            // 将数据转换为Json格式
            JSONObject json = new JSONObject(jsondata);
            if(json.isNull("type"))
                return;
            String type = json.optString("type",null);
            if (type == null || !type.equals("ixnodor_monitor"))
                return ;

            // Error and resource handlers share this payload shape (url, domain, uri) with the
            // Ajax handler but require type "ixnodor_monitor".
            JSONObject payload = json.getJSONObject("payload");
            String pageurl = payload.optString("url","");
            String domain = payload.optString("domain","");
            String uri = payload.optString("uri","");
            if(domain.equals("") && !pageurl.equals(""))
                domain = pageurl;
            if(payload.isNull("error_list"))
                return ;
            JSONArray error_list = payload.getJSONArray("error_list");
            if(error_list.length() > 0) {
                // All items in error_list go into this one record as strings in rec.error_list, so
                // a batch of errors becomes a single nest_resource_tracking row.
                MWebViewResourceEvent rec = new MWebViewResourceEvent();
                rec.request_id = StringUtil.getUniqueID();
                rec.target_name = className;
                rec.timestamp = IxnodorTimer.getIxnodorTimeMilli();
                rec.link_url = pageurl;
                rec.domain = domain;
                rec.uri = uri;
                int errcount = 0;
                for (int i = 0; i < error_list.length(); i++) {
                    try {
                        JSONObject error_item = error_list.getJSONObject(i);
                        MH5ErrorEvent errorEvent = new MH5ErrorEvent();
                        errorEvent.request_id = StringUtil.getUniqueID();
                        long errtime = IxnodorTimer.getIxnodorTimeMilli(error_item.optLong("time", 0));
                        // When the converted "time" is rejected by StringUtil.isTimestamp, which
                        // includes a missing field passed in as 0 if that conversion yields a
                        // non-timestamp, the current time is used instead.
                        errorEvent.time = (StringUtil.isTimestamp(errtime)) ?  errtime : IxnodorTimer.getIxnodorTimeMilli();
                        errorEvent.url = error_item.optString("url", "");
                        errorEvent.msg = error_item.optString("msg", "");
                        errorEvent.line = error_item.optLong("line", 0);
                        errorEvent.column = error_item.optLong("column", 0);
                        errorEvent.type = error_item.optString("type", "");
                        errorEvent.stack = error_item.optString("stack", "");
                        rec.error_list.add(errorEvent.toString());
                        // Counts only items that parsed without throwing; the record is written
                        // only if this ends above zero.
                        errcount += 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                        CLog.e("[IXNODOR]","WebView Parse Error info : "+e.getMessage());
                    }
                }

                if (errcount > 0) {
                    CLog.i("[IXNODOR]","H5 Error Data : "+rec.toErrorString());
                    // Stored with toErrorString rather than toString, in the same table that
                    // handleResource uses.
                    MobileDispatcher.dbinsert(rec.toErrorString(),"nest_resource_tracking",rec,0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CLog.e("[IXNODOR]","WebView Error info : "+e.getMessage());
        }
    }

    // H5 NavigationTiming Callback
    public void handleResource(String data) {
        try {
            String  jsondata = replaceData(data);

            // 将数据转换为Json格式
            JSONObject json = new JSONObject(jsondata);
            if (json.isNull("type"))
                return;
            String type = json.optString("type", null);
            if (type == null || !type.equals("ixnodor_monitor"))
                return;
            JSONObject payload = json.getJSONObject("payload");
            String pageurl = payload.optString("url", "");
            String domain = payload.optString("domain", "");
            String uri = payload.optString("uri", "");

            // 地址不能为空
            if (pageurl.equals("about:blank") || pageurl.equals(""))
                return;
            if(domain.equals("")) {
                if(pageurl.equals(""))
                    return;
                // Here the host is derived from the URL by StringUtil.parseUrlDomain; if that
                // yields an empty string the next check returns without storing anything.
                domain = StringUtil.parseUrlDomain(pageurl);
            }
            if(domain.equals(""))
                return ;
            MWebViewResourceEvent rec = new MWebViewResourceEvent();
            // 1 means navigation timing was fully parsed; it stays 0 when the object is missing,
            // empty or throws partway, in which case rec may hold some navigation fields already
            // set.
            int navTimingFlag = 0;

            //NavigationTiming
            if (payload.isNull("navigationTiming")) {
                navTimingFlag = 0;
            } else {
                try {
                    JSONObject navTiming = payload.getJSONObject("navigationTiming");
                    if(navTiming.length() <= 0)
                        navTimingFlag = 0;
                    else {
                        // Every navigation value is passed through getIxnodorTimeMilli, whereas
                        // the resource-timing values further down are stored as read.
                        rec.pageTime = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("pageTime", 0));
                        rec.navigationStart = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("navigationStart", 0));
                        rec.redirectStart = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("redirectStart", 0));
                        rec.redirectEnd = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("redirectEnd", 0));
                        rec.fetchStart = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("fetchStart", 0));
                        rec.domainLookupStart = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("domainLookupStart", 0));
                        rec.domainLookupEnd = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("domainLookupEnd", 0));
                        rec.connectStart = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("connectStart", 0));
                        rec.connectEnd = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("connectEnd", 0));
                        rec.secureConnectionStart = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("secureConnectionStart", 0));
                        rec.requestStart = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("requestStart", 0));
                        rec.responseStart = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("responseStart", 0));
                        // The key read here is "resopnseEnd", spelled as written. A payload that
                        // sends "responseEnd" leaves this field at whatever getIxnodorTimeMilli
                        // returns for 0, and the fallback below runs only when that result is 0.
                        rec.responseEnd = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("resopnseEnd", 0));
                        rec.unloadEventStart = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("unloadEventStart", 0));
                        rec.unloadEventEnd = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("unloadEventEnd", 0));
                        rec.domLoading = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("domLoading", 0));
                        rec.domInteractive = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("domInteractive", 0));
                        rec.domContentLoadedEventStart = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("domContentLoadedEventStart", 0));
                        rec.domContentLoadedEventEnd = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("domContentLoadedEventEnd", 0));
                        rec.domComplete = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("domComplete", 0));
                        rec.loadEventStart = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("loadEventStart", 0));
                        rec.loadEventEnd = IxnodorTimer.getIxnodorTimeMilli(navTiming.optLong("loadEventEnd", 0));

                        // 部分情况下responseEnd会为0，这里进行模拟
                        if (rec.responseEnd == 0 && rec.responseStart != 0) {
                            if (rec.domLoading > rec.responseStart) {
                                rec.responseEnd = rec.domLoading;
                            } else if (rec.domInteractive > rec.responseStart) {
                                rec.responseEnd = rec.domInteractive;
                            } else if (rec.domContentLoadedEventStart > rec.responseStart) {
                                rec.responseEnd = rec.domContentLoadedEventStart;
                            } else if (rec.domContentLoadedEventEnd > rec.responseStart) {
                                rec.responseEnd = rec.domContentLoadedEventEnd;
                            } else if (rec.domComplete > rec.responseStart) {
                                rec.responseEnd = rec.domComplete;
                            }
                        }

                        // A missing DOMContentLoaded end takes domComplete, which may itself be 0.
                        if(rec.domContentLoadedEventEnd == 0)
                            rec.domContentLoadedEventEnd = rec.domComplete;

                        // Screen time is made relative to navigationStart and clamped at 0: a
                        // converted sc_time of 1500 with navigationStart 1000 gives 500, and a
                        // missing sc_time giving a negative result becomes 0.
                        rec.sc_time = IxnodorTimer.getIxnodorTimeMilli(payload.optLong("sc_time", 0))  - rec.navigationStart;
                        if(rec.sc_time <0)
                            rec.sc_time = 0;
                        rec.sc_width = payload.optLong("sc_width", 0);
                        rec.sc_height = payload.optLong("sc_height", 0);

                        // Set before navTimingFlag so it is available to the write below; because
                        // it lives on the instance, it also applies to later calls.
                        requestid = StringUtil.getUniqueID();
                        navTimingFlag = 1;
                    }
                } catch(Exception e){
                    e.printStackTrace();
                    CLog.e("[IXNODOR]", "WebView Resource Parse NavigationTiming Error : "+e.getMessage());
                }
            }

            // ResourceTiming
            int resTimingCount = 0;
            if (payload.isNull("resourceTiming")) {
                resTimingCount = 0;
            } else {
                try {
                    JSONArray resTiming = payload.getJSONArray("resourceTiming");
                    if(resTiming.length() <= 0)
                        resTimingCount = 0;
                    else {
                        for (int i = 0; i < resTiming.length(); i++) {
                            try {
                                JSONObject resourceTiming = resTiming.getJSONObject(i);
                                MH5ResourceTimingEvent timing = new MH5ResourceTimingEvent();

                                timing.connectStart = resourceTiming.optLong("connectStart", 0);
                                timing.connectEnd = resourceTiming.optLong("connectEnd", 0);
                                timing.domainLookupStart = resourceTiming.optLong("domainLookupStart", 0);
                                timing.domainLookupEnd = resourceTiming.optLong("domainLookupEnd", 0);
                                timing.duration = resourceTiming.optLong("duration", 0);
                                // Entries with negative duration are dropped before their
                                // remaining fields are read and are not counted.
                                if (timing.duration < 0)
                                    continue;
                                timing.entryType = resourceTiming.optString("entryType", "");
                                timing.fetchStart = resourceTiming.optLong("fetchStart", 0);
                                // Zero lookup times collapse onto fetchStart, in that order, so
                                // with fetchStart 12 and both lookup fields 0, both become 12.
                                if (timing.domainLookupStart == 0)
                                    timing.domainLookupStart = timing.fetchStart;
                                if (timing.domainLookupEnd == 0)
                                    timing.domainLookupEnd = timing.domainLookupStart;
                                timing.initiatorType = resourceTiming.optString("initiatorType", "");
                                timing.name = resourceTiming.optString("name", "");
                                // checkName returning true means skip: entries with no name or a
                                // name ending in Event4Android.js are left out.
                                if (checkName(timing.name))
                                    continue;
                                timing.redirectStart = resourceTiming.optLong("redirectStart", 0);
                                timing.redirectEnd = resourceTiming.optLong("redirectEnd", 0);
                                timing.requestStart = resourceTiming.optLong("resquestStart", 0);
                                timing.responseStart = resourceTiming.optLong("responseStart", 0);
                                timing.responseEnd = resourceTiming.optLong("responseEnd", 0);
                                timing.secureConnectionStart = resourceTiming.optLong("secureConnectionStart", 0);
                                timing.startTime = resourceTiming.optLong("startTime", 0);
                                // The request chain falls back step by step, in this order: with
                                // startTime 20 and requestStart, responseStart and responseEnd all
                                // 0, all three become 20.
                                if (timing.requestStart == 0)
                                    timing.requestStart = timing.startTime;
                                if (timing.responseStart == 0)
                                    timing.responseStart = timing.requestStart;
                                if (timing.responseEnd == 0)
                                    timing.responseEnd = timing.responseStart;

                                // Each accepted entry is appended as its string form;
                                // resTimingCount counts exactly these appends.
                                rec.resource_time.add(timing.toString());
                                resTimingCount += 1;
                            }catch(Exception ex) {
                                ex.printStackTrace();
                                CLog.e("[IXNODOR]", "WebView Resource Parse ResourceTiming Error : "+ex.getMessage());
                            }
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    // The count is zeroed when the array itself cannot be read, but entries
                    // already appended to rec.resource_time remain in rec.
                    resTimingCount = 0;
                }
            }

            // A parsed navigation timing takes priority: the record is written with toString and
            // the method returns, so the resource-timing write below runs only when navTimingFlag
            // is 0.
            switch(navTimingFlag) {
                case 0:
                    break;
                case 1:
                    // Reuses the id from the navigation parse when one exists on this instance,
                    // otherwise draws a new one.
                    rec.request_id = (requestid == null) ? StringUtil.getUniqueID() : requestid;
                    rec.timestamp = IxnodorTimer.getIxnodorTimeMilli();
                    rec.target_name = className;
                    rec.link_url = pageurl;
                    rec.domain = domain;
                    rec.uri = uri;
                    CLog.i("[IXNODOR]","H5 Resource Data : "+rec.toString());
                    MobileDispatcher.dbinsert(rec.toString(), "nest_resource_tracking", rec, 0);
                    return;
            }

            // Any positive count writes the collected resource entries using
            // toResourceTimingString; zero stores nothing.
            switch (resTimingCount) {
                case 0:
                    break;
                default:
                    rec.request_id = (requestid == null) ? StringUtil.getUniqueID() : requestid;
                    rec.timestamp = IxnodorTimer.getIxnodorTimeMilli();
                    rec.target_name = className;
                    rec.link_url = pageurl;
                    rec.domain = domain;
                    rec.uri = uri;
                    CLog.i("[IXNODOR]","H5 ResourceTiming Data : "+rec.toResourceTimingString());
                    MobileDispatcher.dbinsert(rec.toResourceTimingString(), "nest_resource_tracking", rec, 0);
                    return ;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CLog.e("[IXNODOR]","WebView Resource Parse Error : "+e.getMessage());
        }
    }

    /**
     * Only the two-character text backslash followed by n is replaced, before parsing, so an
     * escaped newline inside a JSON string ends up as "<br>" in the parsed value.
     */
    private String replaceData(String str) {
        String s = "";
        if(str != null){
            s= str.replace("\\n", "<br>");
        }
        return s;
    }

    /**
     * Returns true for a null or empty name and for names ending in Event4Android.js, which the
     * resource-timing loop treats as entries to skip.
     */
    private boolean checkName(String name) {
        if(name == null || name.equals("") || name.endsWith("Event4Android.js"))
            return true;
        else
            return false;
    }

}
