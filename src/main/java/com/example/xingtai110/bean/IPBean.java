/*
 * Parses a JSON object into an IPBean with a string result and an int code. Null or blank input
 * yields null. A missing key or malformed JSON also yields null, after the stack trace is printed.
 */
package com.example.xingtai110.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class IPBean extends BaseBean {

	private static final long serialVersionUID = -1900956958536818314L;

	public String result;
	public int code;
	
	  public static IPBean parseIPBean( String jsonString){
	        try {
	            if (jsonString == null || jsonString.trim().equals(""))
	                return null;
	            JSONObject jobj=new JSONObject(jsonString);
	            IPBean ip=new IPBean();
	            ip.result=jobj.getString("result");
	            ip.code=jobj.getInt("code");  
	            return ip;
	            
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	        return null;
	        
	    }
	
	
}
