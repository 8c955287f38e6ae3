/*
 * Holds one user record as a mutable bean; the example servlet fills it from request properties,
 * and the DAO tests read its id and name back after saving.
 */
package com.telmerex.wimpframework.example;

import com.telmerex.wimpframework.bean.BaseBean;

import java.util.Date;

/**
 * T_USER表的一条记录
 */
public class User extends BaseBean {
	private Integer id;
	private String name;
	private String telNum;
	/**
	 * The servlet sets this to the current time on both add and update.
	 */
	private Date createTime;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTelNum() {
		return telNum;
	}

	public void setTelNum(String telNum) {
		this.telNum = telNum;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
