/*
 * Plain holder pairing a tag name with a count, starting as an empty name and zero.
 */
package com.meltetor.mynotebook;

public class Tag {
	String Name;
	int Count;
	
	public Tag(){
		Name = "";
		Count = 0;
	}
}
