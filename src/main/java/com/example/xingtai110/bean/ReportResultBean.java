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

            // Removes two-character backslash escapes, not real control characters. For example,
            // "a\nb" inside a string value becomes "ab".
            jsonString=jsonString.replace("\\r", "");
            jsonString=jsonString.replace("\\n", "");
            jsonString=jsonString.replace("\\t", "");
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
