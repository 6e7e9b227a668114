/*
 * Pairs a name with an Intent and has no behavior of its own.
 */
package com.meltetor.mynotebook;

import android.content.Intent;

public class OtherShortcut {
	
	String Name;
	Intent Intent;
	
}
