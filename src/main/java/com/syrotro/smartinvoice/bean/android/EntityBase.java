package com.syrotro.smartinvoice.bean.android;

import java.io.Serializable;

/** 
 * @ClassName: EntityBase 
 * @Description: 实体基类，主键ID
 */
public class EntityBase implements Serializable {

	/**主键*/
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
