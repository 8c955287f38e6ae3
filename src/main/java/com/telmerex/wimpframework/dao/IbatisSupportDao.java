/*
 * iBATIS-backed implementation of the generic DAO, wired by Spring to the beans named
 * sqlMapClientTemplate and sqlMapClient. The object-based add, update and delete derive the mapped
 * statement name from a class name or bean name, while the map-based overloads take the statement
 * name directly. The list queries all funnel into the template's paged queryForList, and the
 * single-result queries into its queryForObject.
 */
package com.telmerex.wimpframework.dao;

import com.ibatis.sqlmap.client.SqlMapClient;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.ibatis.SqlMapClientTemplate;
import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class IbatisSupportDao extends SqlMapClientDaoSupport implements BaseBeanSupportDao {

	@Autowired
	public void setSuperSqlMapClientTemplate(@Qualifier("sqlMapClientTemplate") SqlMapClientTemplate sqlMapClientTemplate) {
		super.setSqlMapClientTemplate(sqlMapClientTemplate);
	}

	@Autowired
	public void setSuperSqlMapClient(@Qualifier("sqlMapClient") SqlMapClient sqlMapClient) {
		super.setSqlMapClient(sqlMapClient);
	}

	public <T> Serializable getSerializableId(T obj, String primaryKey) {
		try {
			if(StringUtils.isNotBlank(primaryKey)) {
				// Builds a getter name from the property, so "userId" calls getUserId; the
				// getter's return value must be Serializable.
				String methodName = "get" + primaryKey.substring(0, 1).toUpperCase() + primaryKey.substring(1);
				Method method = obj.getClass().getMethod(methodName);
				Object result = method.invoke(obj);
				return (Serializable) result;
			} else {
				// A blank key and any reflection failure both return the integer 0, boxed, as the
				// id.
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("getSerializableId error");
			return 0;
		}
	}
	
	private <T> String getShortClassName(Class<T> clazz) {
		String className = clazz.getName();
		// Drops the package part of the class name, so com.example.User becomes User.
		String shortName =  className.substring(StringUtils.lastIndexOf(className, ".") + 1);
		return shortName;
	}

	@Transactional
	public <T> void add(T obj) {
		String shortName = getShortClassName(obj.getClass());
		// The mapped statement must be named insert plus the short class name, e.g. insertUser for
		// a User object.
		getSqlMapClientTemplate().insert("insert" + shortName, obj);
	}

	@Transactional
	public void add(Map<String, Object> param, String statement) {
		getSqlMapClientTemplate().insert(statement, param);
	}

	@Transactional
	public <T> void update(T obj) {
		String shortName = getShortClassName(obj.getClass());
		getSqlMapClientTemplate().update("update" + shortName, obj);
	}

	@Transactional
	public void update(Map<String, Object> param, String statement) {
		getSqlMapClientTemplate().update(statement, param);
	}

	/**
	 * Nothing is deleted when the bean name is blank; otherwise "user" runs the statement
	 * deleteUser.
	 */
	public void delete(Serializable id, String beanName) {
		if(StringUtils.isNotBlank(beanName)) {
			beanName = beanName.substring(0, 1).toUpperCase() + beanName.substring(1);
			getSqlMapClientTemplate().delete("delete" + beanName, id);
		}
	}

	public void delete(Map<String, Object> param, String statementName) {
		getSqlMapClientTemplate().delete(statementName, param);
	}

	public <T> List<T> queryForList(String statement) {
		return queryForList(statement, null);
	}

	public <T> List<T> queryForList(String statement, Object param) {
		// Skipping 0 rows and allowing up to Integer.MAX_VALUE rows returns the whole result.
		return queryForList(statement, param, 0, Integer.MAX_VALUE);
	}

	public <T> List<T> queryForList(String statement, Object param, int skipResults, int maxResults) {
		return getSqlMapClientTemplate().queryForList(statement, param, skipResults, maxResults);
	}

	public <T> T queryForObject(String statement, Object param, Class<T> classType) {
		// classType only fixes the generic return type; the result is cast unchecked, so a type
		// mismatch surfaces where the caller uses the value.
		return (T) getSqlMapClientTemplate().queryForObject(statement, param);
	}

	public <T> T queryForObject(String statement, Class<T> classType) {
		return queryForObject(statement, null, classType);
	}

	public Map<String, Object> queryForMap(String statement, Object param) {
		return queryForObject(statement, param, Map.class);
	}
}
