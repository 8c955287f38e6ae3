/*
 * Static helpers that move data between Java beans, JSON objects and ServiceProperties, using
 * upper-case underscore keys as the shared naming, so makeOrder matches MAKE_ORDER. Bean-to-JSON
 * conversion reads getters through Introspector. setObjectFromServiceProperties writes declared
 * fields by reflection. queryForList combines a reflective count call, the page arithmetic in
 * getJsonByPages and a reflective list call into one object with page and list entries. Several
 * helpers log and swallow errors, leaving partial results or null.
 */
package com.telmerex.wimpframework.util;

import com.telmerex.wimpframework.bean.ServiceProperties;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class JsonUtil {
	private static final Log logger = LogFactory.getLog(JsonUtil.class);
	
	/**
	 * 根据不同的记录数和当前页 得到直接用于SQL 参数的起始条数 （这个函数主要用于上传 List<>集合 这种通过json的时候）
	 * @param currentPage		当前页码
	 * @param rows				每页记录数
	 * @param count				总记录数
	 * @param json				JSONObject对象，用于赋值
	 * @return 起始条数
	 */
	public static int getJsonByPages(final int currentPage , final int rows , final int count , final JSONObject json){
		// Pages round up: count 25 with rows 10 gives 3 pages, and currentPage 2 starts at row 10.
		// currentPage 5 is past the end and is clamped to the last page, start 20. count 0 gives 0
		// pages and start 0, while currentPage 0 gives start -10. rows 0 throws
		// ArithmeticException, which is caught, so json gets no page entry and 0 is returned.
		int startRow = 0;
		final JSONObject _page = new JSONObject();
		try {
			final int pages = (count % rows == 0) ? count / rows : count / rows + 1;
			if (pages < currentPage) {
				startRow = pages > 0 ? (pages -1) * rows : 0;
			} else {
				startRow = (currentPage - 1) * rows;
			}
			_page.put("pages", pages);
			// The rows entry here holds the total record count, not the page size.
			_page.put("rows", count);
			
			json.put("page", _page);
		}catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		}
		return startRow;
	}
	
	/**
	 * 给json赋值 ，例json.put(key,value)
	 * @param errorMessage			主要用于显示异常信息 ， 放在JSONObject中以key:value的形式存储,可把该JSONObject转为String
	 *                              然后传输到页面上
	 */
	public static void getJsonError(String errorMessage,JSONObject json){
		// Replaces any error entry already present in json.
		json.put("error",errorMessage);
	}
	
	/**
	 * 得到一个JSONObject,以error:message的形式
	 * @param errorMessage			主要用于显示异常信息 ， 放在JSONObject中以key:value的形式存储,可把该JSONObject转为String
	 *                              然后传输到页面上
	 * @return
	 */
	public static JSONObject getJsonError(String errorMessage){
		JSONObject _json = new JSONObject();
		_json.put("error",errorMessage);
		return _json;
	}
	
	/**
	 * 将bean对象转为JSONObject对象
	 * @param bean		任何一个VO bean
	 * @return
	 */
	public static JSONObject getJSONObjectFromBean(final Object bean){
		final JSONObject json = new JSONObject();
		return getJSONObjectFromBean(bean, json);
	}
	
		
	/**
	 * 将bean对象转为JSONObject对象
	 * @param bean		任何一个VO bean
	 * @param json 为了减少new JSONObject提高效率
	 * @param columns 具体指定返回json中含有哪些字段
	 * @return
	 */
	public static JSONObject getJSONObjectFromBean(final Object bean,final JSONObject json,Collection<String> columns){
		// Every readable property except class, and any that converts to SERIALIZABLE_ID, is
		// written under its upper-underscore name. columns, when given, must hold those converted
		// names, such as MAKE_ORDER. A null bean returns a new empty object, not the json
		// argument.
		try {
			if (bean == null) {
				logger.info("bean is null,can't convert to json");
				return new JSONObject();
			}
			Method getter = null;
			PropertyDescriptor[] ps = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
			for (PropertyDescriptor proper : ps) {
				getter = proper.getReadMethod();
				if (getter == null) {
					continue;
				}
				// Drops the get or is prefix: getMakeOrder gives MakeOrder, which converts to
				// MAKE_ORDER.
				String fieldName = getter.getName().substring(getter.getName().startsWith("is") ? 2 : 3);
				if ("CLASS".equals(fieldName.toUpperCase())) {
					continue;
				}
				String dbString = convertJavaString2DbString(fieldName);
				if("SERIALIZABLE_ID".equals(dbString)){ //序列号，先排除
					continue;
				}
				// A getter that throws ends the loop in the catch below, so json keeps only the
				// properties written before it.
				Object result = getter.invoke(bean);
				if(columns!=null) {
					if (columns.contains(dbString)) {
						getResultJson(result, dbString, json);
					}
				}else {
					getResultJson(result, dbString, json);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		}
		return json;
	}

	/**
	 * 将结果添加到json串
	 * @param result
	 * @param dbString
	 * @param json
	 * @return void
	 */
	private static void getResultJson(Object result, String dbString,
			JSONObject json) {
		// Only an exact java.util.Date gets the yyyy-MM-dd HH:mm form. Subclasses such as
		// java.sql.Timestamp fail the class comparison and take the string branch.
		if (result != null && result.getClass() == Date.class) {	//如果是时间类型
			String datetime = DateUtil.getDateFormatString((java.util.Date)result,"yyyy-MM-dd HH:mm");
			json.put(dbString,datetime);
		}else {                                                       //非时间类型
			// null becomes an empty string; any other value becomes its trimmed string form.
			json.put(dbString, result==null?"":StringUtils.trimToEmpty(String.valueOf(result)));
		}
	}
	
		
	/**
	 * 将bean对象转为JSONObject对象
	 * @param bean		任何一个VO bean
	 * @return
	 */
	public static JSONObject getJSONObjectFromBean(final Object bean,final JSONObject json){
		return getJSONObjectFromBean(bean, json, null);
	}
	
	public static JSONObject getJSONObjectFromBean(final Object bean, Collection<String> columns){
		final JSONObject json = new JSONObject();
		return getJSONObjectFromBean(bean, json, columns);
	}
	
	/**
	 * Visits only fields declared on the bean's own class and reads each from its upper-underscore
	 * key. A field telNum reads TEL_NUM, which matches the upper-cased parameter names the
	 * dispatcher stores. Field types other than those handled below are left untouched. A null
	 * bean throws NullPointerException, which neither catch handles.
	 */
	public static void setObjectFromServiceProperties(final ServiceProperties properties, final Object bean) {
		Field[] fields = null;
		try {
			//得到bean的属性
			fields = bean.getClass().getDeclaredFields();
			for (Field field : fields) {
				if ("serialVersionUID".equals(field.getName())) {
					continue ;
				}
				String key = convertJavaString2DbString(field.getName());
				field.setAccessible(true);
				// A missing key leaves String and primitive fields unchanged and sets the other
				// handled types to null.
				Object value = properties.get(key);
				if (value == null && field.getType().isPrimitive()) {
					continue;
				}
				// 如果属性类型为String ， 则从properties中取String类型对待
				if (field.getType() == String.class ) {
					final String strValue = (null == value) ? null : value.toString(); 
					if (strValue != null) {
						if ("ORDER_FIELD".equals(key)) {
							// 排序字段直接拼进SQL，只接受列名、逗号、点和空白
							if (!strValue.matches("[\\w.,\\s]*")) {
								continue;
							}
							field.set(bean, "order by " + strValue);
						}else {
							field.set(bean, strValue);
						}
					}
				}else if (field.getType() == java.util.Date.class) {
					final Date dateValue = (null == value ) ? null : DateUtil.parseDate(value.toString());
					field.set(bean, dateValue);
				} else if ((field.getType() == int.class) || (field.getType() == Integer.class)) {
					// NumberUtils returns 0 for text it cannot parse, so "abc" sets 0, not null.
					// The long and float branches below do the same.
					final Integer intValue = (null == value) ? null : NumberUtils.toInt(value.toString());
					field.set(bean, intValue);
				} else if ((field.getType() == long.class) || (field.getType() == Long.class)) {
					final Long longValue = (null == value) ? null : NumberUtils.toLong(value.toString());
					field.set(bean, longValue);
				} else if ((field.getType() == float.class ) || (field.getType() == Float.class)) {
					final Float floatValue = (null == value) ? null : NumberUtils.toFloat(value.toString());
					field.set(bean, floatValue);
				}
			}
		} catch (IllegalArgumentException ex) {
			logger.error(ex);
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			logger.error(ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * 将Java中字符串（驼峰格式）转换成数据库格式字符串<br>
	 * @param javaString		Java中字符串（驼峰格式）<br>
	 * 		例如makeOrder,则此方法转换而来的值为MAKE_ORDER
	 * @return
	 */
	private static String convertJavaString2DbString(final String javaString){
		// An underscore goes before each upper-case letter after the first character, then the
		// whole string is upper-cased. makeOrder and MakeOrder both give MAKE_ORDER, and URL gives
		// U_R_L.
		final StrBuilder sb = new StrBuilder();
		final int length = javaString.length();
		for (int i =0 ; i < length; i++) {
			char c = javaString.charAt(i);
			if (c >= 'A' && c <='Z') {
				if (i!=0) sb.append("_"); 
				sb.append(String.valueOf(c));
			}else {
				sb.append(String.valueOf(c));
			}
		}
		return sb.toString().toUpperCase();
	}
	
	
	/**
	 * Lower-cases the input and removes spaces, then drops each underscore and upper-cases the
	 * character after it, so MAKE_ORDER gives makeOrder. Text without an underscore is only
	 * lower-cased. Input ending in an underscore throws StringIndexOutOfBoundsException, and null
	 * throws at indexOf.
	 */
	public static String convertDbString2JavaString(String dbString) {//字符串转换
		dbString = StringUtils.lowerCase(dbString);
		dbString =StringUtils.replace(dbString, " ","");
		if(dbString.indexOf("_") == -1) return dbString;
		final StrBuilder sb = new StrBuilder();
		final int length = dbString.length();
		for (int i = 0; i < length; i++ ) {
			char c = dbString.charAt(i);
			if ("_".equals(String.valueOf(c))) {
				c = dbString.charAt(++i);
				sb.append(String.valueOf(c).toUpperCase());
			}else {
				sb.append(String.valueOf(c));
			}
		}
		return sb.toString();
	}
	
	 /**
     * 把jsonObject中名为jsonName的JSONObject或JSONArray转换成Map
     * @param jsonObject
     * @param jsonName
     * @return
     */
    @SuppressWarnings("unchecked")
	public static Map<String,String> jsonObjectConvertToMap( JSONObject jsonObject, String jsonName ){
    	// Only the empty name is rejected here.
    	if("".equals(jsonName)){
    		throw new RuntimeException("jsonName didn't null ");
    	}
    	try {
			Object object = jsonObject.get(jsonName);
			// A JSONObject value converts directly. For an array, each element is converted and
			// merged, so later elements overwrite earlier keys: [{A:1},{A:2}] gives A=2. Any other
			// value, or an absent key, returns null. A non-object array element ends in the
			// wrapping RuntimeException.
			if(object instanceof JSONObject){
				JSONObject jsonObj =(JSONObject) object;
				return jsonObjectConvertToMap(jsonObj);
			}else if(object instanceof JSONArray){
				JSONArray jsonArray = (JSONArray)jsonObject.get(jsonName);
				Map<String, String> objectMap = new HashMap<String, String>();
				for( int i = 0 ; i < jsonArray.size() ; i++ ) {
					JSONObject obj = (JSONObject)jsonArray.get(i);
					Map<String,String> map = jsonObjectConvertToMap(obj);
					objectMap.putAll(map);
				}
				return objectMap;
			}else{
				return null;
			}
		} catch (Exception e) {
			logger.error(" Convert JSON to Map error .");
			throw new RuntimeException(" Convert JSON to Map error .");
		}
    } 
    
    
    /**
     * 把JSONObject转换成Map<String,String>格式的
     * @param json
     * @return
     */
    public static Map<String,String> jsonObjectConvertToMap( JSONObject json ){
    	// Each value is stored as its trimmed toString, so nested objects and arrays become their
    	// JSON text.
    	Map<String,String> map = new HashMap<String,String>();
    	try {
    		Iterator<String> it = json.keys();
        	while(it.hasNext()){
        		String key = it.next();
        		String value = json.get(key).toString().trim();
        		map.put(key, value);
        	}
        	return map;
		} catch (Exception e) {
			logger.error(" Convert JSON to Map error .");
			throw new RuntimeException(" Convert JSON to Map error .");
		}
    }
    

	/**
	 * 一次查询将 查询List 和 count的功能合并在一起实现 ,目的是节省编码
	 * @param properties
	 * @param target
	 *            提供查询方法的对象
	 * @param methodName
	 *            查询List的方法名, 统计方法名为methodName + "Count"
	 * @param json
	 * @param param
	 *            查询参数
	 * @return 返回一个JSONObject，其中key= page　含总页数pages和总记录数rows<br>
	 *         key=list　标识List本身<br>
	 *         出错时返回null
	 */
	public static JSONObject queryForList(ServiceProperties properties, Object target, String methodName, JSONObject json, Object... param) {
		// 1 and Integer.MAX_VALUE are passed as defaults. A request without rows therefore yields
		// one page starting at row 0, holding every record.
		int currentPage = properties.getInt(Context.CURRENT_PAGE_STR, Context.DEFAULT_CURRENT_PAGE);
		int rows = properties.getInt(Context.ROWS_STR, Context.MAX_ROW);// 查询多少条数据

		// target must offer methodName plus Count, taking the same parameters and returning int or
		// Integer. For example, findUser pairs with findUserCount.
		String countMethodName = methodName + "Count";
		Method countMethod;
		try {
			int length = param.length;
			Class[] clazz = new Class[length];
			// Long and Integer arguments map to primitive long and int, so the target methods must
			// declare those parameters as primitives. Other arguments use their exact runtime
			// class, so a parameter declared as a supertype is not found. A null argument throws
			// and leads to the null return.
			clazz = getClazz(clazz, param);
			countMethod = target.getClass().getMethod(countMethodName, clazz);
			int count = (Integer) countMethod.invoke(target, param);
			
			//通过count计算当前页,总页数等
			int startRow = getJsonByPages(currentPage, rows, count ,json);
			// The list method takes the same parameters with two ints appended: start row and page
			// size. With 25 records, rows 10 and page 3, it receives 20 and 10.
			Class[] newClazz = copyOf(clazz, length + 2);
			newClazz[length] = int.class;
			newClazz[length + 1] = int.class;
			Method listMethod = target.getClass().getMethod(methodName, newClazz);
			
			Object[] newParam = copyOf(param, length + 2);
			newParam[length] = startRow;
			newParam[length + 1] = rows;
			
			List list = (List) listMethod.invoke(target, newParam);
			// "list" is always an array: [] for no row, [{...}] for one.
			JSONArray array = new JSONArray();
			// Each record goes through getJSONObjectFromBean, so its keys are upper-underscore
			// property names.
			for (Object object : list) {
				array.add(getJSONObjectFromBean(object));
			}
			json.put("list", array);
			return json;
		} catch (SecurityException e) {
			logger.error(e);
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			logger.error(e);
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			logger.error(e);
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			logger.error(e);
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			logger.error(e);
			e.printStackTrace();
		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
		}
		// Reached after any failure. json may already hold the page entry written by
		// getJsonByPages.
		return null;
	}

	public static JSONObject queryForList(ServiceProperties properties, Object target, String methodName, Object... param) {
		JSONObject json = new JSONObject();
		return queryForList(properties, target, methodName, json, param);
	}

	/**
	 * 根据数据类型来 设置
	 * @param clazz 空的Class对象
	 * @param param 对象数组
	 * @return 返回Class数组
	 */
	private static Class[] getClazz(Class[] clazz, Object[] param) {
		// Fills the passed array in place and returns that same array.
		int length = param.length;
		for (int i = 0; i < length; i++) {
			Class c = param[i].getClass();
			if (c == Long.class) {
				clazz[i] = long.class;
			} else if (c == Integer.class) {
				clazz[i] = int.class;
			} else {
				clazz[i] = c;
			}
		}
		return clazz;
	}

    /**
     * Keeps the source array's runtime type, so a Class[] stays a Class[]. The extra slots start
     * as null and the caller fills them.
     */
    private static <T> T[] copyOf(T[] original, int newLength) {  
        return copyOf(original, newLength, (Class<? extends T[]>)original.getClass());  
    }  
  
    /**
     * Allocates a plain Object[] for that exact type and uses reflection for any other component
     * type. It then copies the shorter of the two lengths.
     */
    private static <T,U> T[] copyOf(U[] original, int newLength, Class<? extends T[]> newType) {  
        @SuppressWarnings("unchecked")  
        T[] copy = ((Object)newType == (Object)Object[].class)  
            ? (T[]) new Object[newLength]  
            : (T[]) Array.newInstance(newType.getComponentType(), newLength);  
        System.arraycopy(original, 0, copy, 0,  
                        Math.min(original.length, newLength));  
        return copy;  
    }  
}
