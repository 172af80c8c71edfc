/*
 * Contract for parts attached to a MyPocketService, with create and destroy hooks and a handler
 * for received broadcast Intents.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.Context;
import android.content.Intent;

public interface IManager {
    public void setService(MyPocketService service);

    public void onCreate();

    public void onDestroy();

    public void onReceive(Context context, Intent intent);
}
