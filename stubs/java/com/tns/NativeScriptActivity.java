package com.tns;

import android.app.Activity;

/**
 * Stand-in for the NativeScript runtime's activity, the host class that loads this plug-in. It is
 * a plain Activity and adds nothing.
 */
public class NativeScriptActivity extends Activity {
}
