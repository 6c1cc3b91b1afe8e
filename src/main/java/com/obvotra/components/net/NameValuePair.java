package com.obvotra.components.net;

/*
 * This class is used to deal with the encoding of a parameter//value needed to send it to the server in a multpart form or url encoded
 * 
 */
public class NameValuePair implements Cloneable {
	
	private final String name;
	private final String value;

	/**
	 * name must not be null. value may be null; multipart building then skips the pair.
	 */
	public NameValuePair(final String name, final String value) {
		if (name == null)
			throw new IllegalArgumentException("Name may not be null");
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * Gives "a=1", or just "a" when the value is null. The buffer is sized exactly.
	 */
	@Override
	public String toString() {
		// don't call complex default formatting for a simple toString

		int len = this.name.length();
		if (this.value != null)
			len += 1 + this.value.length();
		StringBuffer buffer = new StringBuffer(len);
		buffer.append(this.name);
		if (this.value != null) {
			buffer.append("=");
			buffer.append(this.value);
		}
		return buffer.toString();
	}

	/**
	 * Equality compares names only, so ("a","1") equals ("a","2").
	 */
	@Override
	public boolean equals(final Object object) {
		boolean equal = false;
		if (object != null) {
			if (this == object)
				equal = true;
			else if (object instanceof NameValuePair) {
				NameValuePair that = (NameValuePair) object;
				equal = this.name.equals(that.name);
			}
		}
		return equal;
	}

	@Override
	public int hashCode() {
		return this.name.hashCode();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
