/*
 * Plain data holder for one note: text, timestamps, tag names, status flags.
 */
package com.meltetor.mynotebook;

import java.util.ArrayList;
import java.util.Date;

public class Note {
	
	long Id;
	String Title, Body;
	Date Created = new Date(), Changed = new Date();
	ArrayList<String> Tags = new ArrayList<String>();
	boolean Starred, Pinned, Done;
	
}
