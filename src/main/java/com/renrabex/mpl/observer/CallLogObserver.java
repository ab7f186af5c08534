/*
 * Turns every content change it is registered for into message 1 on the given handler, which also
 * sets the callback thread through super(handler).
 */
package com.renrabex.mpl.observer;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * 通话记录观察者：通话记录变化时给 handler 发送消息1
 */
public class CallLogObserver extends ContentObserver
{
    private Handler handler;

    public CallLogObserver(Handler handler)
    {
        super(handler);
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange)
    {
        handler.obtainMessage(1, null).sendToTarget();
    }
}
