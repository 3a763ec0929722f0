/*
 * Receives broadcasts but does nothing with them: onReceive has an empty body.
 */
package com.mivorio.dev476632.app488047;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
