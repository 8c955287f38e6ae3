package com.telmerex.wimpframework.dao;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * BaseBean类型支持的DAO对象抽象接口
 * 
 */
public interface BaseBeanSupportDao {

    /**
     * 根据主键名获得主键的值
     */
    public <T> Serializable getSerializableId(T obj, String primaryKey);

    /**
     * 增加一条BaseBean数据
     */
  	public <T> void add(T obj);
  	/**
  	 * 增加一条数据
  	 * @param param 数据
  	 * @param id 语句名
  	 */
  	public void add(Map<String,Object> param,String id);

    /**
     * 更新一条BaseBean数据
     */
    public <T> void update(T obj);
    /**
     * 更新一条数据
     * @param param 数据
     * @param id 语句名
     */
    public void update(Map<String,Object> param,String id);

    /**
     * 删除数据
     */
    public void delete(Serializable id, String beanName);
    /**
     * 删除数据
     */
    public void delete(Map<String, Object> param, String id);

    /**
     * 执行sql语句,返回查询的list
     * @param name 语句名
     * @return T List
     * 
     */
    public <T> List<T> queryForList(String name, Object obj, int skipResults, int maxResults);
    public <T> List<T> queryForList(String name, Object obj);
    public <T> List<T> queryForList(String name);
    /**
     * 执行sql语句,返回获取的唯一元素
     */
    public <T> T queryForObject(String name, Object obj, Class<T> classType);
    public <T> T queryForObject(String name, Class<T> classType);
    /**
     * 执行sql语句,返回获取的map
     */
    public Map<String, Object> queryForMap(String name, Object obj);

}
