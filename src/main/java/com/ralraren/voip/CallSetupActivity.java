package com.ralraren.voip;

import android.app.Activity;

/** SKELETON: to be written (issue 7). */
public final class CallSetupActivity extends Activity {}
