package com.example.xingtai110.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportResultBean extends BaseBean {

    private static final long serialVersionUID = 6590590325707562280L;

    public String result;
    public int code;

    /**
     * Declared to return Object, so callers must cast to ReportResultBean.
     */
    public static Object parseReportResultBean(String jsonString){

        try {
            if (jsonString == null || jsonString.trim().equals(""))
                return null;

            // Removes two-character backslash escapes, not real control characters, and leaves an
            // escaped backslash as it is. For example, "a\nb" inside a string value becomes "ab",
            // and "C:\\temp" stays.
            jsonString=jsonString.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\r", "$1");
            jsonString=jsonString.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\n", "$1");
            jsonString=jsonString.replaceAll("(?<!\\\\)((?:\\\\\\\\)*)\\\\t", "$1");
            JSONObject jobj=new JSONObject(jsonString);
            ReportResultBean r=new ReportResultBean();
            r.code=jobj.getInt("code");
            r.result=jobj.getString("result");

            return r;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

}
