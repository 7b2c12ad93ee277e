/*
 * Common Serializable base type that the response beans extend.
 */
package com.example.xingtai110.bean;

import java.io.Serializable;

public class BaseBean implements Serializable {

	private static final long serialVersionUID = 5177831742004956617L;
}
