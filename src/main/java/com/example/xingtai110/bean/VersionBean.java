/*
 * Reads version info nested in a JSON object: the "result" value is taken as text and parsed again
 * as JSON, and its name, info, version and downurl fill the bean, with downurl going into uri.
 * Null or blank input, a missing key or bad JSON yields null.
 */
package com.example.xingtai110.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionBean extends BaseBean {
	
	public String version;
	public String name;
	public String info;
	public String uri;
	
	  public static VersionBean parseVersionBean( String jsonString){
	        try {
	            if (jsonString == null || jsonString.trim().equals(""))
	                return null;
	            JSONObject jobj=new JSONObject(jsonString);
	            VersionBean vb=new VersionBean();
	            JSONObject result=new JSONObject(jobj.getString("result"));
	            if (result != null) {
					vb.name=result.getString("name");
					vb.info=result.getString("info");
					vb.version=result.getString("version");
					vb.uri=result.getString("downurl");	
					return vb;
				}
	            
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	        return null;
	        
	    }
	
	
}
