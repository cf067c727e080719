/*
 * Helpers for push data: writing and locating a local patch file, logging and reporting events,
 * and deciding whether the device matches a JSON targeting filter. matchesFilter reads the device
 * locale, SIM country code, app version code and name, and OS release, then hands each one to
 * matchRule under its filter key. matchRule splits each rule string into an operator and a comma
 * list and, by key, sends it to a string, integer or text matcher; ordering comparisons end in
 * compareInt or compareVersion. Malformed rules, unknown operators and unparsable segments mostly
 * resolve to a match rather than a rejection.
 */
package com.base.cube.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.base.cube.net.AppLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @描述:推送数据Utils
 */
public class PushUtils {

	 /**
	  * Appends to the file when append is set and overwrites it otherwise; returns false on any
	  * IOException.
	  */
	 public static boolean writeFile(File file, String content,boolean append) {
		 boolean success = false;
			 try {
			FileWriter fw= new java.io.FileWriter(file, append);
			fw.write(content);
			fw.close();
			// success turns true only after both the write and the close finish without an
			// IOException.
			success=true;
			} catch (IOException e) {
					success=false;
					e.printStackTrace();
			}
			return success;
}

	public static File getPatchFile(Context context){
		// Only builds the path inside the app's private files directory; nothing is created or
		// checked on disk.
		return new File(context.getFilesDir(),"cube_patch_file");
	}
	
	  public static void report(String expId,String event,String cause){
	    	Log.e("report","expId:"+expId+"  event:"+event+"  msg:"+cause);
	    	// An empty expId drops the report unless the event is "exception", compared
	    	// case-insensitively; the message is logged either way.
	    	if(TextUtils.isEmpty(expId)) {
	    	     if("exception".equalsIgnoreCase(event)){
	    	     }else{
	    	    	  return;
	    	     }
	    	}
	    	try{
      		   // The target is looked up by name at run time and built through its no-argument
      		   // constructor; any failure, including the class being absent, is swallowed, so
      		   // reporting never throws to the caller.
      		   Class<?> clz = Class.forName("com.base.infoc.a");
               Method m = clz.getMethod("reportPushDataInfo",String.class,String.class,String.class);
		       m.invoke(clz.newInstance(),expId,event,cause);
     		}catch(Exception e2 ){
      		}
	    }
	  /**
	   * 控制台的消息
	   * @param msg
	   */
	  public static void logMessage(String msg){
		  AppLogger.log(msg);
	  }


	
	public static String getLocaleString(Context mContext){
		String strRes = "";
		try {
			// A null context gives null, while an exception below leaves the empty string.
			if (mContext == null)return null;
			Locale locale;
			// From API 24 the configuration holds a locale list, and its first entry is the
			// preferred one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				locale = mContext.getResources().getConfiguration().getLocales().get(0);
			} else {
				locale = mContext.getResources().getConfiguration().locale;
			}
			String country = locale.getCountry();
			String language = locale.getLanguage();
			// With both parts the result is e.g. "zh_CN"; with either one missing the parts are
			// joined without an underscore, e.g. "en".
			if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(language)) {
				strRes = language+"_"+country;
			} else {
				strRes = language+country;
			}
		} catch (Exception e) {
		}
		return strRes;
	}
		
	    private static String getSimMcc(Context context) {
	        if (context == null) {
	            return null;
	        }
	        String strRes = "";
	        try {
	            TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	            String simOperator = telMgr.getSimOperator();
	            // The SIM operator string starts with the three-digit mobile country code, so
	            // "46001" gives "460"; shorter or missing values leave the empty string.
	            if ( (simOperator!=null) && (simOperator.length() >= 3) ) {
	                strRes = simOperator.substring(0, 3);
	            }
	        } catch (Exception e) {
	        }
	        return strRes;
	    }
	    
	    
	    private static String getAppVersion(Context context,boolean forname) {
	        if (context == null) {
	            return null;
	        }
	        PackageManager pm = context.getPackageManager();
	        if (pm == null) {
	            return null;
	        }
	        String pkgName = context.getPackageName();
	        if (TextUtils.isEmpty(pkgName)) {
	            return null;
	        }
	        String versionName = null;
	        try {
	            PackageInfo pi = pm.getPackageInfo(pkgName, 0);
	            if (pi != null) {
	            	// String.valueOf turns a null versionName into the text "null", which the
	            	// string matcher treats as a placeholder value; versionCode becomes its
	            	// decimal text.
	            	if(forname)versionName=String.valueOf(pi.versionName);
	            	else versionName=String.valueOf(pi.versionCode);
	            }
	        } catch (Exception e) {
	        }
	        return versionName;
	    }
	    
	    
	    public static  boolean matchesFilter(Context context,JSONObject filter){
	    	// With no filter at all, every device matches.
	    	if(filter==null){
	    		return true;
	    	}
	    	
	    	// Every rule key must pass, checked in this order with short-circuiting; apkversion
	    	// and versioncode are both compared against the version code.
	    	return matchRule(filter,getLocaleString(context),"lan")
	    	&&matchRule(filter,getSimMcc(context),"mcc")
	    	&&matchRule(filter,getAppVersion(context,false),"apkversion")
	    	&&matchRule(filter,getAppVersion(context,false),"versioncode")
	    	&&matchRule(filter,getAppVersion(context,true),"versionname")
	    	&&matchRule(filter,Build.VERSION.RELEASE,"osversion");
	    	
	    }
	
	    
	    private static boolean matchRule(JSONObject filter,String value,String key){
	    	boolean isMatch=true;
	    	// Each key maps to a JSON array of rule strings such as "in zh_CN,zh_tw" or "< 12"; a
	    	// missing, non-array or empty entry imposes no restriction.
	    	JSONArray array = filter.optJSONArray(key);
	    	 
	    	// An empty device value also skips the key and counts as a match, so the matchers
	    	// below never receive null or empty input from here.
	    	if(!TextUtils.isEmpty(value)&&array!=null&&array.length()!=0){
	    		for (int i = 0; i < array.length(); i++) {
	    			try {
	    				// Operator and operand list must be separated by a space; entries without
	    				// one, such as "<=11", are skipped. The first failing entry rejects the
	    				// device, so all entries of a key must hold.
	    				String[] arr= array.getString(i).split(" ");
	    				if(arr.length<2){
	    					continue;
	    				}
	    				String op=arr[0];
	    				List<String> strings=  Arrays.asList(arr[1].split(","));
	    				switch (key) {
	    				case "versionname":
	    				case "osversion":
	    					//用例 1.3<=apkvesrion<2.1
	    					if(!matchStringRule(value, op, strings))return false;
	    					break;
	    				case "mcc":
	    				case "apkversion":
	    				case "versioncode":
	    					//用例 11<=apkvesrion<12
	    					if(!matchIntRule(value, op, strings))return false;
	    					break;
	    				case "lan":
	    					//用例lan in zh_CN,zh_tw
	    					if(!matchTextRule(value, op, strings))return false;
	    					break;
	    				default:
	    					break;
	    				}
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			}
    			}
	    	}
	    
			//符合规则返回
			return isMatch;
	    }
	    
	    public static  boolean matchStringRule(String value,String op,List<String> strings){
	    
			// Equality matches by prefix, so value "7" matches item "7.1.2"; a placeholder value
			// (empty, null, unknown, PARAM_ERROR) also matches an item of null or empty.
			if(op.equals("in")||op.equals("==")||op.equals("=")){
				for(String item:strings){
					if(item==null){
						continue;
					}
					if(item.startsWith(value)){
						return true;
					}
					if((TextUtils.isEmpty(value)||"null".equalsIgnoreCase(value)||"unknown".equalsIgnoreCase(value)||"PARAM_ERROR".equalsIgnoreCase(value))&&(
					    ("null".equalsIgnoreCase(item)||"empty".equalsIgnoreCase(item)))){
						return true;
					}
				}
			}else if(op.equals("notin")||op.equals("!=")){
				//逻辑"不等于"
				for(String item:strings){
					if(item==null){
						continue;
					}
					if(item.startsWith(value)){
						return false;
					}
					
					if((TextUtils.isEmpty(value)||"null".equalsIgnoreCase(value)||"unknown".equalsIgnoreCase(value)||"PARAM_ERROR".equalsIgnoreCase(value))&&(("null".equalsIgnoreCase(item)||"empty".equalsIgnoreCase(item)))){
						return false;
					}
				}
				// Not-equal holds only when no item starts with the value and no placeholder
				// pairing occurs.
				return true;
			}else{
				// Any other operator compares the value as a dotted version against the first
				// listed item only; splitting always yields at least one element.
				String refValue=strings.get(0);
				return compareVersion(value,op,refValue);
			}
		// Reached when an equality operator finds no matching item.
		return false;
		}
 		   /**
		   *判断逻辑op=[in,==,=,<,>,<=,>=,!=,notin;]  示例 11<=apkvesrion<12  {'in 1,2','=2'}
		   由于有可能是错误的，本地参数，所以提供弹性匹配策略
		      mcc  10 
		              in:strings中只要有10       in 10,11
		              == null/empty/unknown/PARAM_ERROR/  ==null,unknown
		              ==10
		              <11
		              >11
		              <=11  <=10
		              
		                 in:strings中都没有10          notin 11,12
		               != null/empty/unknown/PARAM_ERROR   !=null,unknown
		               !=10
		               
		   */
		   private static  boolean matchIntRule(String value,String op,List<String> strings){
			int curValue=0;
			if(op.equals("in")||op.equals("==")||op.equals("=")){
				// An exact string hit matches first, e.g. "460" in ["460","461"].
				if(strings.contains(value)){
					return true;
				}
				// A placeholder value matches only when the list names null or empty; a real value
				// falls through to numeric comparison.
				if((!TextUtils.isEmpty(value)&&!"null".equalsIgnoreCase(value)&&!"unknown".equalsIgnoreCase(value)&&!"PARAM_ERROR".equalsIgnoreCase(value))){
				}else{
					for(String item:strings){
					    if(("null".equalsIgnoreCase(item)||"empty".equalsIgnoreCase(item))){
					        return true;
					    }
					}
					return false;
				}
				try{
				 // An unparsable value stays 0.
				 curValue=Integer.parseInt(value);
				}catch( Exception  e){
				}
				for(String item:strings){
					// Items are compared after parsing, so "0460" equals 460, and any non-numeric
					// item counts as a match; isNumeric short-circuits, so parseInt only sees
					// valid integers.
					if(!isNumeric(item)||curValue==Integer.parseInt(item)){
						return true;
					}
				}
			}else if(op.equals("notin")||op.equals("!=")){
				// This branch mirrors the equality one with inverted results: an exact hit, a
				// placeholder paired with null or empty, a numeric equal or a non-numeric item
				// each reject.
				if(strings.contains(value)){
					return false;
				}
				if((!TextUtils.isEmpty(value)&&!"null".equalsIgnoreCase(value)&&!"unknown".equalsIgnoreCase(value)&&!"PARAM_ERROR".equalsIgnoreCase(value))){
				}else{
				  	for(String item:strings){
					    if(("null".equalsIgnoreCase(item)||"empty".equalsIgnoreCase(item))){
					        return false;
					    }
					}
					return true;
				}
				try{
				 curValue=Integer.parseInt(value);
				}catch( Exception  e){
				}
				for(String item:strings){
					if(!isNumeric(item)||curValue==Integer.parseInt(item)){
						return false;
					}
				}
				return true;
			}else{
				// Ordering operators compare against the first item only; an unparsable device
				// value compares as 0, so "abc" against "< 12" passes.
				int prefValue=0;
				try{
				curValue=Integer.parseInt(value);
				}catch( Exception  e){
				}
				String refValue=strings.get(0);
				  if(!isNumeric(refValue)){
		                 //比较逻辑参数是错误格式
					    return true;
				  }
				  prefValue=Integer.parseInt(refValue);
				return compareInt(curValue,op,prefValue);
			}
		// Reached when an equality operator finds no numeric or non-numeric hit.
		return false;
	}

		   
		   private static  boolean matchTextRule(String value,String op,List<String> strings){
		       
		       // Matching ignores case and accepts an exact match, an item that prefixes the value
		       // ("zh" matches "zh_CN") or, for items starting with an underscore, a suffix ("_CN"
		       // matches "zh_CN").
		       if(op.equals("in")||op.equals("==")||op.equals("=")){
		           for(String item:strings){
		               if(item==null){
		                   continue;
		               }
		                if(item.equalsIgnoreCase(value)){
		                    return true;
		                }else{
		                    //处理在前
		                    if(value.toLowerCase().startsWith(item.toLowerCase())){
		                        return true;
		                    }
		                    //处理结尾
		                    if(item.startsWith("_")&&value.toLowerCase().endsWith(item.toLowerCase())){
		                        return true;
		                    }
		                }
		            }
		        }else if(op.equals("notin")||op.equals("!=")){
		            //逻辑"不等于"
		            for(String item:strings){
		                if(item==null){
		                    continue;
		                }
		                if(item.equalsIgnoreCase(value)){
		                    return false;
		                }else{
		                    //处理在前
		                    if(value.toLowerCase().startsWith(item.toLowerCase())){
		                        return false;
		                    }
		                    //处理结尾
		                    if(item.startsWith("_")&&value.toLowerCase().endsWith(item.toLowerCase())){
		                        return false;
		                    }
		                }
		            }
		            // Not-equal passes only when none of the three equality tests hits any item.
		            return true;
		        }else { 
		        	// Unknown operators never reject a language.
		        	return true;
		        }
		        // Reached when no item passes the equality tests.
		        return false;
		    }
		   
		   private static boolean compareInt(int a,String op,int b){
			   boolean rt=true;
			   // Only the four ordering operators are evaluated; any other operator falls to the
			   // default and yields true.
			   switch (op) {
			   case ">":
				   return a>b;
			   case ">=":
				   return a>=b;
			   case "<":
				   return a<b;
			   case "<=":
				   return a<=b;
			   default:
				   break;
			   }
		    return rt;
		   }
		   
		   
		public static boolean isNumeric(String value) {
			if(value==null||"".equals(value)){
				return false;
			}
			// Optional sign followed by at least one digit, within int range; the empty string is
			// rejected before the pattern runs.
			Pattern pattern = Pattern.compile("^[-\\+]?[\\d]+$");
			if(!pattern.matcher(value).matches()){
				return false;
			}
			try{
				Integer.parseInt(value);
				return true;
			}catch(NumberFormatException e){
				return false;
			}
		}
		
		
		
		   /**
	     * 比较版本号
	     * @param version 当前参数
	     * @param op 逻辑
	     * @param refVersion 比较参数
	     * @return 格式不同，舍弃
	     */
	    private static boolean compareVersion(String version, String op,
	            String refVersion) {
	        boolean reFlag = false;
	        // matchRule only passes a non-empty value and the operand comes from a split list, so
	        // neither is null on that path.
	        if (version == null|| refVersion==null) {
	            throw new RuntimeException("版本号不能为空");
	        }
	        // Splitting on a literal dot turns "2.0.1" into ["2","0","1"].
	        String[] versionArray1 = version.split("\\.");
	        String[] versionArray2 = refVersion.split("\\.");
	        int idx = 0;
	        int minLength = Math.min(versionArray1.length, versionArray2.length);
	        int diff = 0;
	        while (idx < minLength) {
	         
	            // A non-numeric segment in the shared prefix, such as "1.3-beta" against "1.3",
	            // ends the comparison as a match.
	            if(!(isNumeric(versionArray1[idx])&&isNumeric(versionArray2[idx]))){
	                //比较逻辑参数是错误格式
	                    return true;
	             }
	            int current = Integer.parseInt(versionArray1[idx]);
	            int reference = Integer.parseInt(versionArray2[idx]);
	            // The first differing segment decides: "2.0.1" against "2.1" stops at index 1 with
	            // diff 0 - 1 = -1, so "<" holds.
	            if (current != reference) {
	                diff = current - reference;
	                break;
	            }
	            
	            ++idx;
	        }
	        // When all shared segments are equal, segment count decides, so "1.3.0" ranks above
	        // "1.3" (diff 3 - 2 = 1).
	        diff = (diff != 0) ? diff : versionArray1.length - versionArray2.length;
	        switch (op) {
			case ">":
				reFlag = diff>0;
				break;
		   case ">=":
			   reFlag = diff>=0;
				break;
		   case "<":
			   reFlag = diff < 0;
				break;
		   case "<=":
			   reFlag = diff <= 0;
				break;
		   default:
			   // matchStringRule handles the equality operators itself, so only unknown operators
			   // land here, and they pass.
			   reFlag = true;
				break;
	        }
	        return reFlag;
	    }
	
}
