/*
 * Routes decline and end broadcasts from call notification actions to the application's engine,
 * keyed by the call_id extra; broadcasts without an id or with any other action are ignored.
 */
package com.ralraren.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Decline and hang-up actions sent from call notifications. */
public final class CallActionReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    VoipEngine engine = ((VoipApp) context.getApplicationContext()).engine();
    String id = intent.getStringExtra("call_id");
    if (id == null) return;
    if ("decline".equals(intent.getAction())) engine.decline(id);
    else if ("end".equals(intent.getAction())) engine.end(id);
  }
}
