package com.cyvitec.Sazan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts FunfKeeper with the action of a network change, which it acts on in onStartCommand
 * (the upload reminder and the config update).
 */
public class ConnectivityReceiver extends BroadcastReceiver
{
        @Override
        public void onReceive(Context context, Intent intent)
        {
                context.startService(new Intent(context, FunfKeeper.class).setAction(intent.getAction()));
        }
}
