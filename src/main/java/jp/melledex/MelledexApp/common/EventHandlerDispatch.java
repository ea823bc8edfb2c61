/*
 * Keeps a list of Android Handlers and sends each event to every one of them as a Message.
 * Subclasses call eventDispatch, and listeners register or unregister through the add and remove
 * methods.
 */
package jp.melledex.MelledexApp.common;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class EventHandlerDispatch {

    // コールバックハンドラリスト
    protected final List<Handler> _handlers = new ArrayList<Handler>();


//--------------------------------------------------------------------------------------
//	■メソッド
//--------------------------------------------------------------------------------------
    /**
     * ハンドラーをリストへ追加
     * @param handler
     */
    public void addHandler(Handler handler){
        _handlers.add(handler);
    }

    /**
     * ハンドラーをリストから排除
     * @param handler
     */
    public void removeHandler(Handler handler){
        _handlers.remove(handler);
    }

    /**
     * リストをクリア
     */
    public void removeAllHandler(){
        _handlers.clear();
    }

    /**
     * イベントを各ハンドラへ配信
     * @param what
     * @param arg1
     * @param arg2
     * @param obj
     */
    protected void eventDispatch(int what,int arg1,int arg2,final Object obj){
        // イベントをコールバック
        for( Handler handler : _handlers ){
            // A new Message is obtained for each handler because one Message can be queued only
            // once. Delivery is queued on each handler's looper rather than run inline.
            Message.obtain(handler,what,arg1,arg2,obj).sendToTarget();
        }
    }
}
