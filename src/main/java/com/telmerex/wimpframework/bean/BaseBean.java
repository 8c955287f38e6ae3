/*
 * Base class whose toString prints every field of the concrete object by reflection; it also
 * carries a deprecated Serializable id with a plain getter and setter.
 */
package com.telmerex.wimpframework.bean;

import java.io.Serializable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * 所有bean都应该从本基类继续，注意所有的参数都应该序列化
 */
public class BaseBean  {

	@Deprecated 
	protected Serializable serializableId;
	
	@Deprecated	
	public Serializable getSerializableId() {
		return serializableId;
	}
	@Deprecated	
	public void setSerializableId(Serializable serializableId) {
		this.serializableId = serializableId;
	}
	
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
