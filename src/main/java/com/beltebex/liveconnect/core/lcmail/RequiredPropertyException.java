/*
 * Signals that a named property has no value; getMessage returns the same text as toString, which
 * quotes the property's name.
 */
package com.beltebex.liveconnect.core.lcmail;

public class RequiredPropertyException extends Exception {

	private static final long serialVersionUID = 9169450926188307939L;
	
	String sMissingProperty;
	
	public RequiredPropertyException(String sPropertyName) {
		this.sMissingProperty = sPropertyName;
	}
	
	@Override
	public String toString() {
		return "RequiredPropertyException: '" + sMissingProperty + "' does not have a value";
	}
	
	@Override
	public String getMessage() {
		return this.toString();
	}
}
