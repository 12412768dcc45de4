package uk.co.talsatra.comm.httpclient;

import java.io.Serializable;

/**
 * One parameter's value. Stored with failed requests, hence Serializable.
 */
public class Parameter implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private final String value;
	
	public Parameter(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	@Override
	public String toString() {
		return value;
	}
}
